package fi.selbenix.maggio.library.event

/**
 * How the user reached a screen, as sent in the "Gesture" attribute of analytics events.
 */
enum class Gesture(val value: String) {
    /**
     * Analytics receives the string values; renaming a constant leaves its value unchanged.
     */
    NONE("none"),
    TAP("tap"),
    LEFT_SWIPE("left_swipe"),
    RIGHT_SWIPE("right_swipe"),
}
