package fi.selbenix.ads.interfaces;

/**
 * String values by key; a value set with a max age (in seconds) reads as null once it is older.
 */
public interface ReadWriteKeyValueStore {
    /**
     * Null when the key is unset or its value has expired.
     */
    String get(String key);

    void set(String key, String value);

    void set(String key, String value, double maxAge);
}
