/*
 * Shows a swipeable full-screen gallery of news photos and reports analytics events when it opens,
 * when each photo is viewed and when it closes. A caller builds it through newInstance, which
 * packs the photos, start index, navigation source and the container article's attributes as JSON
 * into the arguments bundle. onCreate unpacks them, sends the open and first-view events on a
 * fresh start, and registers a back-stack listener that sends the close event once the fragment
 * leaves the manager. onCreateView wires a ViewPager: each page change updates the "n/total"
 * counter, resets zoom and sends a view event, while the adapter's callback toggles the toolbar
 * and captions. The hosting activity's orientation support is widened in onAttach and restored in
 * close or onDetach.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Matrix
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson

import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.news.analytics.analyticsParametersFromArticleFeedArticle
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.OrientationControlActivity

import uk.co.senab.photoview.PhotoView

@SuppressLint("SetTextI18n")
@Suppress("TooManyFunctions")
class PhotoGalleryFragment : Fragment() {

    /* properties from bundle, never change */
    private var gallery: ArrayList<NewsPhoto>? = null
    /**
     * Zero-based page shown first; newInstance clamps negative positions to 0, and onCreate copies
     * it into previousIndex.
     */
    private var startIndex: Int = 0
    private var containerArticleId: String? = null
    private var navigationSource: String? = null

    /* internal properties which change*/
    private var toolbar: Toolbar? = null
    private var viewPager: ViewPager? = null
    private var titleTextView: TextView? = null
    private var orientationControl: OrientationControlActivity? = null
    /**
     * Starts at 0, which equals View.VISIBLE, so decorations begin shown; switchFullImageMode
     * flips it between VISIBLE and GONE, and the adapter's lambda turns it into an alpha of 1 or
     * 0.
     */
    private var decorationVisibility: Int = 0
    /**
     * Last selected page, compared with each new selection to tell a left swipe (index grew) from
     * a right swipe.
     */
    private var previousIndex: Int = -1

    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    /**
     * Parses the JSON written by newInstance back into a map on every call; returns null when the
     * argument is absent or does not deserialize to a map, and each analytics sender then skips
     * its event.
     */
    private fun articleAttributes(): Map<String, Any>? {
        // From API 33 the typed getSerializable overload is used; older versions use the untyped
        // call with a safe cast, so a non-String value yields null.
        val json = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arguments?.getSerializable(CONTAINER_ARTICLE_ATTRIBUTES, String::class.java)
        else
            arguments?.getSerializable(CONTAINER_ARTICLE_ATTRIBUTES) as? String
        if (json != null) {
            val article = ObjectMapper().readValue(json, HashMap::class.java)
            if (article is Map<*, *>) {
                @Suppress("UNCHECKED_CAST")
                return article as Map<String, Any>

            }
        }
        return null
    }

    /**
     * Asks the library presenter to pop its last fragment, then restores the default orientation
     * at once instead of waiting for onDetach.
     */
    private fun close() {
        with(Provider.libraryFragmentPresenter) {
            last {
                it.popFragment()
            }
        }

        orientationControl?.setDefaultOrientationSupport()
    }

    /**
     * Returns the photo on the pager's current page, or null when there is no pager (position -1)
     * or the position lies outside the gallery, e.g. 3 in a 3-photo list.
     */
    private fun currentPhoto(): NewsPhoto? {
        val position = viewPager?.currentItem ?: -1
        return if (position in 0 until (gallery?.count() ?: 0)) gallery?.get(position) else null
    }

    /**
     * Runs callback on the first back-stack change after which the manager no longer lists this
     * fragment; the listener then removes itself, so the callback runs at most once. Without an
     * activity nothing is registered.
     */
    private fun onFragmentDismissed(callback: () -> Unit) {
        val fragmentManager = activity?.supportFragmentManager ?: return
        fragmentManager.addOnBackStackChangedListener(object :
            FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                val hasFragment =
                    fragmentManager.fragments.contains(this@PhotoGalleryFragment)
                if (!hasFragment) {
                    callback.invoke()
                    fragmentManager.removeOnBackStackChangedListener(this)
                }
            }
        })
    }

    /**
     * Puts every zoomed-in PhotoView among the pager's existing children back to an identity
     * matrix; photos at scale 1 or below are left alone, and missing children are skipped.
     */
    private fun resetZoom() {
        val photos = gallery ?: return

        for (position in photos.indices) {
            val view = viewPager?.getChildAt(position) ?: continue
            val photoView = view.findViewById<PhotoView>(R.id.m_gallery_photo)
            if (photoView.scale > 1.0f) {
                photoView.setDisplayMatrix(Matrix())
            }
        }
    }

    /**
     * Reports the close with trigger "tap" for the page showing at dismissal; dropped if
     * attributes, photo or source are missing.
     */
    private fun sendGalleryCloseEvent() {
        val attributes = articleAttributes() ?: return
        val photo = currentPhoto() ?: return
        val source = navigationSource ?: return
        PhotoGalleryAnalyticsKt.onGalleryClose(source, "tap", attributes, photo)
    }

    /**
     * Uses the start photo rather than the pager's page, since onCreate calls this before
     * onCreateView has created the pager.
     */
    private fun sendGalleryOpenEvent(trigger: String) {
        val attributes = articleAttributes() ?: return
        val photo = initialPhoto() ?: return
        val source = navigationSource ?: return
        PhotoGalleryAnalyticsKt.onGalleryOpen(source, trigger, attributes, photo)
    }

    private fun sendGalleryPhotoViewEvent(trigger: String) {
        sendGalleryPhotoViewEvent(currentPhoto(), trigger)
    }

    private fun sendGalleryPhotoViewEvent(photo: NewsPhoto?, trigger: String) {
        if (photo == null) return
        val attributes = articleAttributes() ?: return
        val source = navigationSource ?: return
        PhotoGalleryAnalyticsKt.onGalleryPhotoView(source, trigger, attributes, photo)
    }

    /**
     * Fades the toolbar and caption containers over 250 ms: when decorations are visible they go
     * to alpha 0 and the state becomes GONE, otherwise back to alpha 1 and VISIBLE. Only alpha
     * changes; the views' own visibility is untouched.
     */
    private fun switchFullImageMode() {
        val galleryCount = gallery?.count() ?: 0
        val visibility = this.decorationVisibility
        val alpha = if (visibility == View.VISIBLE) 0.0f else 1.0f

        this.decorationVisibility = if (visibility == View.VISIBLE) {
            View.GONE
        } else {
            View.VISIBLE
        }

        toolbar?.run {
            clearAnimation()
            animate().setDuration(250).alpha(alpha)
        }

        // Only existing pager children are faded; the adapter also gets a lambda that reports the
        // current alpha.
        for (position in 0 until galleryCount) {
            viewPager?.getChildAt(position)?.findViewById<FrameLayout>(R.id.m_gallery_photo_caption_container)
                ?.run {
                    clearAnimation()
                    animate().setDuration(250).alpha(alpha)
                }
        }
    }

    /**
     * Shows the one-based position, e.g. page index 2 of 5 as "3/5", and resets zoom so a photo
     * zoomed before the swipe returns to normal size.
     */
    private fun updateUI(page: Int) {
        val count = gallery?.count() ?: return
        titleTextView?.text = "${page + 1}/$count"
        resetZoom()
    }

    private fun initialPhoto(): NewsPhoto? {
        val galleryArray = gallery
        return if (galleryArray != null) galleryArray[startIndex] else null
    }

    private fun setupSendingGalleryCloseEvent() {
        onFragmentDismissed {
            sendGalleryCloseEvent()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Widens orientation support only when the host activity implements
        // OrientationControlActivity; otherwise orientationControl stays null and every later call
        // on it is skipped.
        if (activity is OrientationControlActivity) {
            orientationControl = activity as OrientationControlActivity
            orientationControl?.enableFullOrientationSupport()
        }
    }

    override fun onDetach() {
        // Reverses the full orientation support turned on in onAttach, however the gallery was
        // dismissed.
        orientationControl?.setDefaultOrientationSupport()
        orientationControl = null
        super.onDetach()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // delay `resetZoom()` until the views have been laid out again
        Handler(Looper.getMainLooper()).postDelayed({
            resetZoom()
        }, 50)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Typed getParcelableArrayList from API 33, untyped before; a missing list leaves gallery
        // null, and onCreateView then returns no view.
        gallery =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arguments?.getParcelableArrayList(GALLERY_KEY, NewsPhoto::class.java) else arguments?.getParcelableArrayList(GALLERY_KEY)
        startIndex = arguments?.getInt(START_INDEX_KEY) ?: 0
        // Missing id or source become empty strings, so after onCreate the senders' null check on
        // navigationSource always passes.
        containerArticleId = arguments?.getString(CONTAINER_ARTICLE_UUID) ?: ""
        navigationSource = arguments?.getString(NAVIGATION_SOURCE) ?: ""
        // Seeds the swipe-direction comparison with the page first shown.
        previousIndex = startIndex

        // Only on a fresh creation, so a fragment recreated from saved state does not report the
        // open again.
        if (savedInstanceState == null) {
            sendGalleryOpenEvent("tap")
            sendGalleryPhotoViewEvent(initialPhoto(), "tap")
        }

        // Registered on every creation, including recreation, because the listener is tied to this
        // instance.
        setupSendingGalleryCloseEvent()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returns no view when the fragment has no context or no gallery.
        val context = context ?: return null
        val gallery = this.gallery ?: return null
        val galleryView = inflater.inflate(R.layout.m_photo_gallery, container, false)
        val closeButton = galleryView.findViewById<Button>(R.id.m_photo_gallery_close_button)
        closeButton.text = localeContext.getString(R.string.ui_close_button)
        closeButton.setOnClickListener { close() }
        titleTextView = galleryView.findViewById<TextView>(R.id.m_photo_gallery_count_indicator)
            ?.apply {
                text = "${startIndex + 1}/${gallery.count()}"
            }

        toolbar = galleryView.findViewById(R.id.m_photo_gallery_toolbar)
        viewPager = galleryView.findViewById<ViewPager>(R.id.m_photo_gallery_view_pager)
            ?.apply {
                // Keeps one page on each side of the current one alive, which bounds how many
                // children resetZoom and switchFullImageMode reach.
                offscreenPageLimit = 1
            }

        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // nothing to do
            }

            override fun onPageSelected(position: Int) {
                updateUI(position)

                // Example: moving from page 2 to 3 counts as LEFT_SWIPE; moving back, or
                // reselecting the same index, counts as RIGHT_SWIPE.
                val gesture = if (previousIndex < position) Gesture.LEFT_SWIPE else Gesture.RIGHT_SWIPE
                previousIndex = position
                sendGalleryPhotoViewEvent(gesture.value)
            }

            override fun onPageScrollStateChanged(state: Int) {
                // nothing to do
            }
        })

        viewPager?.apply {
            // The first lambda runs switchFullImageMode; the second reports the decoration alpha,
            // 1.0 while visible and 0.0 while hidden.
            adapter = PhotoGalleryPageAdapter(
                context, gallery, { switchFullImageMode() }, {
                    if (decorationVisibility == View.VISIBLE) 1.0f else 0.0f
                }
            )
        }

        // Jumps to the start page without a scroll animation; the counter was already set to
        // match.
        viewPager?.setCurrentItem(startIndex, false)

        return galleryView
    }

    companion object {
        const val GALLERY_KEY = "GALLERY_KEY"
        const val START_INDEX_KEY = "START_INDEX_KEY"
        const val CONTAINER_ARTICLE_UUID = "CONTAINER_ARTICLE_UUID"
        const val CONTAINER_ARTICLE_ATTRIBUTES = "CONTAINER_ARTICLE_ATTRIBUTES"
        const val NAVIGATION_SOURCE = "NAVIGATION_SOURCE"

        /**
         * Copies the list into a new ArrayList, clamps a negative position to 0, and stores the
         * article's analytics parameters plus a "Section" entry as a Gson JSON string, which
         * articleAttributes later reads back with Jackson.
         */
        fun newInstance(
            gallery: ArrayList<NewsPhoto>,
            position: Int,
            containerArticle: NewsArticleFeedArticle,
            section: String,
            navigationSource: String
        ): PhotoGalleryFragment {
            return PhotoGalleryFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList(GALLERY_KEY, ArrayList(gallery))
                    putInt(START_INDEX_KEY, position.coerceAtLeast(0))
                    putString(CONTAINER_ARTICLE_UUID, containerArticle.uuid().toString())
                    val attributes = analyticsParametersFromArticleFeedArticle(containerArticle).toMutableMap()
                    attributes["Section"] = section
                    putSerializable(CONTAINER_ARTICLE_ATTRIBUTES, Gson().toJson(attributes))
                    putString(NAVIGATION_SOURCE, navigationSource)
                }
            }
        }
    }
}
