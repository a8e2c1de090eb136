/*
 * Shows three lists of editions, main and two secondary groups, each in its own card, and forwards
 * taps on any of them to the editions tap handler. On construction, setupView styles the cards,
 * sets their titles and hides them, and starts collecting tap events. setupDataSource then builds
 * a content provider whose content flow drives updateContent. Each emission sets card visibility
 * and pushes the lists into the views. Every collector is launched in the given scope, so tap
 * handling and content updates stop together when that scope is cancelled.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.content.Context
import android.view.Gravity
import android.view.View
import fi.selbenix.editions.Edition
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.FragmentLatestEditionsBinding
import fi.selbenix.maggio.library.ui.config.ColorConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach

public class LatestEditionsController(
    private val context: Context,
    private val colorsConfig: ColorConfiguration,
    private val binding: FragmentLatestEditionsBinding,
    private val config: LatestEditionsFragmentConfig,
    private val editionsStandalone: EditionsStandalone,
    private val scope: CoroutineScope,
    private val localeContext: LocaleContext,
) {
    private var contentProvider: LatestEditionsFragmentContentProvider? = null

    init {
        // setupView runs first so the cards are already hidden before any content update can show
        // them.
        setupView()
        setupDataSource()
    }

    private fun setupDataSource() {
        val contentProvider = LatestEditionsFragmentContentProvider(
            config,
            editionsStandalone,
            scope,
        )
        this.contentProvider = contentProvider

        // Each emission carries the complete content for all three lists, so updateContent
        // replaces what is shown rather than adding to it.
        contentProvider.contentFlow
            .onEach { updateContent(it) }
            .launchIn(scope)
    }

    private fun setupView() {
        val views = listOf(
            binding.mainIssuesView,
            binding.secondaryDateIssuesView,
            binding.secondaryIssuesView,
        )

        // The three views' tap flows are merged into one, so a single collector sends every tapped
        // edition to the same handler, whichever list it came from.
        views.map { it.editionTappedFlow }
            .merge()
            .onEach { editionsStandalone.editionTapHandler.handleTap(it) }
            .launchIn(scope)

        // Card colors
        binding.mainIssuesCardView.background = colorsConfig.mainLatestIssuesBackground
        // Both secondary cards take their background from the same configuration call, each
        // calling it separately.
        binding.secondaryDateIssuesCardView.background = colorsConfig.getSecondaryLatestIssuesBackground(context)
        binding.secondaryIssuesCardView.background = colorsConfig.getSecondaryLatestIssuesBackground(context)

        // Hide the card views by default and show them when we get the full content
        binding.mainIssuesCardView.visibility = View.GONE
        binding.secondaryDateIssuesCardView.visibility = View.GONE
        binding.secondaryIssuesCardView.visibility = View.GONE

        binding.secondaryDateIssuesTitle.text =
            localeContext.getString(R.string.ui_latest_issues_today_supplements_title)
        binding.secondaryIssuesTitle.text =
            localeContext.getString(R.string.ui_latest_issues_supplements_title)

        // Set the title colors
        binding.mainIssuesView.setIssuesTitleColor(
            colorsConfig.mainLatestIssuesIssueTitleColor.colorForCurrentTheme(
                context,
            ),
        )
        binding.secondaryDateIssuesView.setIssuesTitleColor(
            colorsConfig.secondaryLatestIssuesIssueTitleColor.colorForCurrentTheme(
                context,
            ),
        )
        binding.secondaryIssuesView.setIssuesTitleColor(
            colorsConfig.secondaryLatestIssuesIssueTitleColor.colorForCurrentTheme(
                context,
            ),
        )
    }

    /**
     * Each card's visibility depends only on whether its own list is empty, so main with 3
     * editions and two empty secondary lists shows just the main card. All three views are still
     * updated, including with empty lists.
     */
    private fun updateContent(content: LatestEditionsContent) {
        val mainIssuesCardView = binding.mainIssuesCardView
        val secondaryDateIssuesCardView = binding.secondaryDateIssuesCardView
        val secondaryIssuesCardView = binding.secondaryIssuesCardView

        // Hide card view if we don't have content
        if (content.main.isEmpty()) {
            mainIssuesCardView.visibility = View.GONE
        } else {
            mainIssuesCardView.visibility = View.VISIBLE
        }
        if (content.secondaryDateOnly.isEmpty()) {
            secondaryDateIssuesCardView.visibility = View.GONE
        } else {
            secondaryDateIssuesCardView.visibility = View.VISIBLE
        }
        if (content.secondary.isEmpty()) {
            secondaryIssuesCardView.visibility = View.GONE
        } else {
            secondaryIssuesCardView.visibility = View.VISIBLE
        }

        val mainIssuesView = binding.mainIssuesView
        val secondaryDateIssuesView = binding.secondaryDateIssuesView
        val secondaryIssuesView = binding.secondaryIssuesView

        // The main list is centered and fills the width with extra height, while both secondary
        // lists start-align with reduced height.
        updateLatestEditionView(
            view = mainIssuesView,
            editions = content.main,
            gravity = Gravity.CENTER_HORIZONTAL,
            mode = LatestEditionsViewLayoutMode.FILL_WIDTH_EXTRA_HEIGHT,
        )
        updateLatestEditionView(
            view = secondaryDateIssuesView,
            editions = content.secondaryDateOnly,
            gravity = Gravity.START,
            mode = LatestEditionsViewLayoutMode.REDUCED_HEIGHT,
        )
        updateLatestEditionView(
            view = secondaryIssuesView,
            editions = content.secondary,
            gravity = Gravity.START,
            mode = LatestEditionsViewLayoutMode.REDUCED_HEIGHT,
        )
    }

    /**
     * Every view gets the same cover provider, download coordinator and scope as the controller,
     * so any work the view launches ends when the controller's scope does.
     */
    private fun updateLatestEditionView(
        view: LatestEditionsView,
        editions: List<Edition>,
        gravity: Int,
        mode: LatestEditionsViewLayoutMode,
    ) {
        view.update(
            editions = editions,
            coverProvider = editionsStandalone.editions.editionCoverProvider,
            downloadCoordinator = editionsStandalone.downloadCoordinator,
            gravity = gravity,
            layoutMode = mode,
            scope = scope,
        )
    }
}
