package fi.selbenix.maggio.reader.loading;

import fi.selbenix.maggio.reader.util.StringUtils;

/**
 * Decrypts package files with a hexadecimal AES key and initialization vector.
 */
public class CryptorDataProcessor implements DataProcessor {
    private final String mKey;
    private final String mIv;

    private CryptorDataProcessor(String key, String iv) {
        mKey = key;
        mIv = iv;
    }

    /**
     * AES/CBC without padding: the data must be a whole number of 16-byte blocks.
     */
    public static CryptorDataProcessor newAESNoPaddingDecryptor(String iv, String key) {
        // The factory takes the iv before the key, the constructor the key before the iv; keep the
        // order when calling either.
        return new CryptorDataProcessor(key, iv);
    }

    @Override
    public byte[] processData(byte[] data) {
        return StringUtils.decryptBytes(data, mKey, mIv);
    }
}
