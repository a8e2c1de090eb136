package fi.selbenix.editions

/**
 * Why no cover bitmap was delivered.
 */
public enum class CoverError {
    NO_CACHED_COVER,
    /**
     * The request was canceled before any bitmap was delivered.
     */
    CANCELED,
    INVALID_BOUNDING_BOX,
}
