/*
 * Decides whether a puzzle should flash to invite interaction, using preferences that persist
 * across launches and a session flag shared by all instances. Once the user has interacted, it
 * never flashes again.
 */
package fi.selbenix.maggio.reader.crosswords

import android.content.Context
import fi.selbenix.common.utils.AndroidVersionUtils

class PuzzleViewHighlightCoordinator(private val view: PuzzleView,
                                     private val context: Context) {

    companion object {
        private const val USER_HAS_INTERACTED_KEY = "fi.selbenix.puzzles.user_has_interacted"
        private const val NUM_INTERACTIVE_REMINDERS_KEY = "fi.selbenix.puzzles.num_interactive_reminders"

        private var hintShownInSession = false
    }

    fun opportunityToHighlight() {
        val preferences = AndroidVersionUtils.legacyPreferences(context)

        if (preferences.getBoolean(USER_HAS_INTERACTED_KEY, false)) {
            return
        }

        val numInteractiveReminders = preferences.getInt(NUM_INTERACTIVE_REMINDERS_KEY, 0)
        // Stored counts 0 to 10 still flash, so the counter is raised in at most eleven sessions
        // before reminders stop.
        if (numInteractiveReminders > 10) {
            return
        }

        // Only the first reminder in a session is counted; later reminders still flash.
        if (!hintShownInSession) {
            preferences.edit().putInt(NUM_INTERACTIVE_REMINDERS_KEY, numInteractiveReminders + 1).apply()
        }

        hintShownInSession = true

        view.flash()
    }

    fun userHasInteractedWithPuzzles() {
        AndroidVersionUtils.legacyPreferences(context).edit().putBoolean(USER_HAS_INTERACTED_KEY, true).apply()
    }
}
