/*
 * Supplies ViewPager pages for a photo gallery. Each page inflates a layout with a zoomable photo
 * and a caption, loads the photo through the shared Picasso Single and wires up tap handling. A
 * single tap is passed to tapListener, and a double tap toggles between minimum and medium zoom.
 * Caption opacity is read from captionAlpha when each page is created. The top-level URL function
 * chooses between a display-scaled URL and the photo's own URL.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Bitmap
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import fi.selbenix.common.Helpers
import fi.selbenix.common.rx.success
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.rxjava.Single

import com.squareup.picasso.Picasso

import uk.co.senab.photoview.PhotoView

class PhotoGalleryPageAdapter(
        private val context: Context,
        private val photoGallery: ArrayList<NewsPhoto>,
        private val tapListener: () -> Unit,
        private val captionAlpha: () -> Number) : PagerAdapter() {
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    private val picasso: Single<Picasso> = PicassoHolder.photoGalleryPicasso

    /**
     * Each page object is its inflated view, so casting obj back to View undoes the addView in
     * instantiateItem; isViewFromObject relies on the same identity.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = layoutInflater.inflate(R.layout.m_photo_gallery_item, container, false)
        container.addView(view)

        val imageView: PhotoView = view.findViewById(R.id.m_gallery_photo)
        val captionContainer: FrameLayout = view.findViewById(R.id.m_gallery_photo_caption_container)
        val caption: TextView = view.findViewById(R.id.m_gallery_photo_caption)

        // The alpha is read only when the page is created, so a page already built keeps the value
        // it had then.
        captionContainer.alpha = captionAlpha().toFloat()

        val photo = photoGallery[position]

        // Zoom runs from 1x to 5x, and 3x is the level a double tap jumps to from the unzoomed
        // state.
        imageView.minimumScale = 1.0f
        imageView.maximumScale = 5.0f
        imageView.mediumScale = 3.0f
        imageView.setOnDoubleTapListener(object : GestureDetector.OnDoubleTapListener {
            override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
                tapListener()
                return true
            }

            override fun onDoubleTap(event: MotionEvent): Boolean {
                // Any zoom above minimum returns to 1x, centred on the tap point; otherwise it
                // zooms to 3x. For example, a double tap at scale 4.2 goes back to 1.0, and one at
                // 1.0 goes to 3.0.
                if (imageView.scale > imageView.minimumScale) {
                    imageView.setScale(imageView.minimumScale, event.x, event.y, true)
                } else {
                    imageView.setScale(imageView.mediumScale, event.x, event.y, true)
                }
                return true
            }

            // Returning false leaves the intermediate double-tap events, such as moves and the
            // final up, to default handling.
            override fun onDoubleTapEvent(event: MotionEvent): Boolean {
                return false
            }
        })

        loadImage(imageView, photo)
        caption.text = photo.caption

        return view
    }

    private fun loadImage(view: ImageView, photo: NewsPhoto) {
        val imageUrl = imageUrlForPhotoGallery(context, photo)

        // The load starts only when the Picasso Single delivers its instance through the success
        // callback, so the image may arrive after the page has been returned.
        picasso.success {
            // Load without the default Picasso transparency
            it.load(imageUrl)
                    .config(Bitmap.Config.RGB_565)
                    .into(view)
        }
    }

    /**
     * A page matches only its own inflated view, which is the object that instantiateItem
     * returned.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

    override fun getCount(): Int = photoGallery.size
}

/**
 * A scalable photo gets a FIT-mode URL sized from the display's squared maximum resolution in dp
 * and its density rounded up; any other photo keeps its original URL.
 */
fun imageUrlForPhotoGallery(context: Context, photo: NewsPhoto): String {
    return if (photo.canScale) {
        val density = Helpers.getDisplayDpiScaleCeiled(context)
        val displayResolution = Helpers.getSquaredMaxDisplayResolutionDP(context)
        ScaledImageUrlProvider.scaledImageUrl(photo.url, displayResolution, density, ScaledImageUrlProvider.ScaledImageMode.FIT)
    } else {
        photo.url
    }
}
