/*
 * Decides when to ask the user for a store review and shows the dialog. opportunityToDisplayPrompt
 * first enforces the minimum gap since the last prompt recorded by the tracker. It then shows the
 * prompt if enough recent launches fall inside the configured period, or if enough issues were
 * read. showPrompt builds an AlertDialog from the text config, and its positive button opens the
 * store listing. The tracker records the prompt only after show() returns without throwing.
 */
package fi.selbenix.maggio.library.reviews

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.model.AppDebugInfoProviderHolder

import java.util.Calendar

class ReviewPromptManager(
    private val config: ReviewPromptConfig,
    sharedPreferences: SharedPreferences,
) {
    /**
     * The tracker receives twice the configured launch count, for example 10 when times is 5; the
     * launch check later uses only the last times entries.
     */
    val tracker = ReviewPromptTracker(config.appLaunches.times * 2, sharedPreferences)

    private fun showPrompt(context: Context) {
        val listener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // If no activity handles the market URI, the error is logged and the dialog is
                    // still dismissed.
                    val uri = Uri.parse("market://details?id=" + context.packageName)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    try {
                        ContextCompat.startActivity(context, intent, null)
                    } catch (e: ActivityNotFoundException) {
                        Log.error("Unable to open play store for review")
                    }
                    dialog.dismiss()
                }
                DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
            }
        }
        val appName = AppDebugInfoProviderHolder.appDebugInfoProvider?.appName
        val textConfig = config.textConfig
        // {{appname}} in the title becomes the app name, or is removed when no provider is set;
        // the message is used unchanged.
        val builder = AlertDialog.Builder(context)
            .setTitle(textConfig.title.replace("{{appname}}", appName ?: ""))
            .setMessage(textConfig.message)
            .setPositiveButton(textConfig.yesText, listener)
            .setNegativeButton(textConfig.noText, listener)
        try {
            builder.create().show()
            // Recorded only after show succeeds, so a failed display does not restart the waiting
            // period.
            tracker.onPromptRequested()
        } catch (e: Exception) {
            Log.error("Error trying to show the review prompt")
        }
    }

    fun opportunityToDisplayPrompt(activity: Context) {
        // Example: with minimumDaysBetweenPrompts 30, a prompt 10 days ago is later than the
        // cutoff 30 days back, so the method returns.
        tracker.getLastPromptDate()?.let { lastPrompt ->
            val calendar = Calendar.getInstance().also { it.add(Calendar.DAY_OF_YEAR, -config.minimumDaysBetweenPrompts) }
            if (lastPrompt > calendar.time) return // Already showed prompt and need to wait more time before showing it again
        }

        // Only consider the most recent launches that the check needs
        val appLaunches = tracker.getAppLaunches().let {
            // Keeps the last times entries; with times 5 and 8 recorded launches, indices 3 to 7
            // remain.
            if (it.size > config.appLaunches.times) it.subList(it.size - config.appLaunches.times, it.size) else it
        }

        // Check if we have made enough in-app start ups
        val firstOpenDate = appLaunches.firstOrNull()
        // Needs at least times kept launches, with the first of them no older than periodDays
        // days; with no launches this is false.
        val enoughStartUps = firstOpenDate?.let { date ->
            val calendar = Calendar.getInstance().also { it.add(Calendar.DAY_OF_YEAR, -config.appLaunches.periodDays) }
            appLaunches.size >= config.appLaunches.times &&
                date >= calendar.time // First app open took place in the time period specified
        } ?: false

        // Check if we have read enough issues
        if (enoughStartUps || tracker.getIssuesRead() >= config.editionsIssuesRead) {
            // Either condition alone is enough, so issues read can trigger the prompt even when
            // launches fall short.
            showPrompt(activity)
        }
    }

    companion object {
        var configuredInstance: ReviewPromptManager? = null
    }
}
