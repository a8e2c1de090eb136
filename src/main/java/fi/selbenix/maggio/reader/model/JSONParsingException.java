/*
 * Checked exception carrying a message and, optionally, the underlying cause.
 */
package fi.selbenix.maggio.reader.model;

public class JSONParsingException extends Exception {
    public JSONParsingException(String message) {
        super(message);
    }

    public JSONParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
