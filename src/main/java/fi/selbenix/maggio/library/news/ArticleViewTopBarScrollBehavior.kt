/*
 * Turns a configured string into one of two top bar scroll behaviors by exact match on their keys,
 * falling back to AlwaysVisible.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log

sealed class ArticleViewTopBarScrollBehavior {
    object AlwaysVisible: ArticleViewTopBarScrollBehavior() {
        const val key = "always_visible"
    }
    object ShrinkAndHideControlsOnScroll: ArticleViewTopBarScrollBehavior() {
        const val key = "shrink_and_hide_controls_on_scroll"
    }
    companion object {
        fun parse(value: String?): ArticleViewTopBarScrollBehavior {
            return when {
                value == AlwaysVisible.key -> AlwaysVisible
                value == ShrinkAndHideControlsOnScroll.key -> ShrinkAndHideControlsOnScroll
                // An unrecognised non-null value, including a key that differs only in case, is
                // logged as a warning, while null falls back to AlwaysVisible without logging.
                value != null -> {
                    Log.warn("Unknown ArticleViewTopBarScrollBehavior value: $value")
                    AlwaysVisible
                }

                else -> AlwaysVisible
            }
        }
    }
}
