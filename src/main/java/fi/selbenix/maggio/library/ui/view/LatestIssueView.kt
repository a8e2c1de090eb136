/*
 * Shows one catalog entry as a vertical stack. The issue view layout with cover and name comes
 * first, then a description with tappable web links, a read-or-download button and a sign-in
 * button. The view registers itself with its interactor on creation and forwards every tap to it.
 * setIssue stores the entry on the interactor and fills the views, and updateButtons reads the
 * entry and download state back from the interactor, so the interactor holds the state.
 */
package fi.selbenix.maggio.library.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MIssueViewBinding
import fi.selbenix.maggio.library.ui.loadImageWithPlaceholders
import fi.selbenix.maggio.library.ui.maximumSizeForCoverThumbnail

/**
 * The latest issue of a product shown large above the older ones: cover, name, description and a
 * read or download button, plus a sign-in button when the interactor offers one. The cover part is
 * the issue view layout, so download progress is drawn on it like on a grid cell.
 */
@SuppressLint("ViewConstructor")
class LatestIssueView(
    context: Context,
    private val interactor: LatestIssueViewInteractor,
) : LinearLayout(context) {
    private val localeContext = LocaleContextHolder.INSTANCE.localeContext
    /**
     * Inflated attached to this view, so the issue layout is the first child and the description
     * and buttons added in init follow it.
     */
    private val issueBinding = MIssueViewBinding.inflate(LayoutInflater.from(context), this, true)
    private val descriptionView = TextView(context)
    private val readOrDownloadButton = Button(context)
    private val signInButton = Button(context)
    private var useInternalPaddingInPortraitMode = true

    init {
        orientation = VERTICAL
        // Set before any click can arrive, so the interactor can call back into this view, for
        // example updateButtons.
        interactor.view = this
        addView(descriptionView)
        addView(readOrDownloadButton)
        addView(signInButton)
        // Without a movement method, the ClickableSpans made by linkedDescription would not react
        // to taps.
        descriptionView.movementMethod = LinkMovementMethod.getInstance()
        issueBinding.mImage.setOnClickListener { interactor.coverClicked() }
        issueBinding.mName.setOnClickListener { interactor.titleClicked() }
        readOrDownloadButton.setOnClickListener { interactor.readOrDownloadClicked() }
        signInButton.text = localeContext.getString(R.string.ui_sign_in_button_title)
        signInButton.setOnClickListener { interactor.signInClicked() }
        updatePadding()
    }

    fun setIssue(entry: CatalogEntry) {
        interactor.entry = entry
        issueBinding.mName.text = entry.name
        descriptionView.text = linkedDescription(entry.description.orEmpty())
        entry.coverImageUrl?.let { url ->
            val size = maximumSizeForCoverThumbnail(context, entry.coverImageSize ?: IntSize(0, 0))
            val scaledUrl = ScaledImageUrlProvider.scaledImageUrl(url, size, 1, ScaledImageUrlProvider.ScaledImageMode.STRETCH)
            loadImageWithPlaceholders(resources, scaledUrl, size, issueBinding.mImage)
        }
        // The buttons depend on the entry that was just stored on the interactor.
        updateButtons()
    }

    fun setUseInternalPaddingInPortraitMode(useInternalPadding: Boolean) {
        if (useInternalPaddingInPortraitMode != useInternalPadding) {
            useInternalPaddingInPortraitMode = useInternalPadding
            updatePadding()
        }
    }

    /**
     * All state comes from the interactor. With no entry, the button reads download and is
     * disabled. An entry on disk reads read, and the button is disabled while a download runs.
     */
    internal fun updateButtons() {
        val entry = interactor.entry
        readOrDownloadButton.text = localeContext.getString(
            if (entry?.isOnDisk == true) R.string.ui_read_issue_button_title else R.string.ui_download_issue_button_title
        )
        readOrDownloadButton.isEnabled = entry != null && !interactor.isDownloading
        signInButton.visibility = if (interactor.showsSignIn()) View.VISIBLE else View.GONE
    }

    private fun updatePadding() {
        // Applies 14 dp on the top and both sides and none at the bottom, or 0 on all sides when
        // internal padding is turned off.
        val padding = if (useInternalPaddingInPortraitMode) Helpers.convertDpToPixels(context, 14).toInt() else 0
        setPadding(padding, padding, padding, 0)
    }

    /**
     * Web addresses in the description become links that the interactor opens.
     */
    private fun linkedDescription(description: String): CharSequence {
        val text = SpannableString(description)
        // addLinks returns false when it finds no web address, so the plain text is returned
        // unchanged.
        if (!Linkify.addLinks(text, Linkify.WEB_URLS)) {
            return text
        }
        for (urlSpan in text.getSpans(0, text.length, URLSpan::class.java)) {
            val start = text.getSpanStart(urlSpan)
            val end = text.getSpanEnd(urlSpan)
            // The URLSpan's range is reused for a ClickableSpan that hands the address to the
            // interactor instead of opening it directly.
            text.removeSpan(urlSpan)
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    interactor.linkClicked(urlSpan.url)
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return text
    }
}
