package fi.selbenix.maggio.library.reviews

import android.content.SharedPreferences
import java.util.Date

/**
 * Records what the review prompt rules read: the newest app launches (at most maxLaunches, oldest
 * first), the number of issues opened and when the prompt was last shown.
 */
class ReviewPromptTracker(
    private val maxLaunches: Int,
    private val sharedPreferences: SharedPreferences,
) {
    fun onAppLaunch() {
        // Keeps the newest maxLaunches stamps. With 3 and stored "1,2,3", a launch stores
        // "2,3,<now>". A maxLaunches below 0 makes takeLast throw.
        val launches = getAppLaunches().map { it.time } + Date().time
        sharedPreferences.edit()
            .putString(KEY_APP_LAUNCHES, launches.takeLast(maxLaunches).joinToString(","))
            .apply()
    }

    fun onUserOpenIssue() {
        sharedPreferences.edit().putInt(KEY_ISSUES_READ, getIssuesRead() + 1).apply()
    }

    fun onPromptRequested() {
        sharedPreferences.edit().putLong(KEY_LAST_PROMPT, Date().time).apply()
    }

    fun getAppLaunches(): List<Date> =
        sharedPreferences.getString(KEY_APP_LAUNCHES, null)
            ?.split(",")
            ?.mapNotNull { it.toLongOrNull()?.let(::Date) }
            .orEmpty()

    fun getIssuesRead(): Int = sharedPreferences.getInt(KEY_ISSUES_READ, 0)

    fun getLastPromptDate(): Date? =
        sharedPreferences.getLong(KEY_LAST_PROMPT, 0L).takeIf { it > 0L }?.let(::Date)

    private companion object {
        const val KEY_APP_LAUNCHES = "ReviewPromptTracker.appLaunches"
        const val KEY_ISSUES_READ = "ReviewPromptTracker.issuesRead"
        const val KEY_LAST_PROMPT = "ReviewPromptTracker.lastPromptDate"
    }
}
