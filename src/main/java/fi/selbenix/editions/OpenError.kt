package fi.selbenix.editions

/**
 * Why an edition could not be opened.
 */
public enum class OpenError {
    EDITION_NOT_DOWNLOADED,
    /**
     * A second open while one is in progress is refused with this error.
     */
    EDITION_ALREADY_BEING_OPENED,
    EDITION_OPENING_ERROR,
    EDITION_USER_NO_ACCESS,
}
