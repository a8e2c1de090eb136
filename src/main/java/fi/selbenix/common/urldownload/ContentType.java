/*
 * Maps each body format to its MIME type string. The match is made on the ordinal, so getTypeName
 * must be updated whenever constants are reordered or added.
 */
package fi.selbenix.common.urldownload;

import kotlin.NoWhenBranchMatchedException;

public enum ContentType {
    JSON,
    FORM;

    public final String getTypeName() {
        int ordinal = ordinal();
        if (ordinal == 0) {
            return "application/json";
        }
        if (ordinal == 1) {
            return "application/x-www-form-urlencoded";
        }
        throw new NoWhenBranchMatchedException();
    }
}
