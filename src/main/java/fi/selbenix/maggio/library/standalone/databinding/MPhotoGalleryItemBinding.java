/*
 * Binds the m_photo_gallery_item layout, exposing a PhotoView image, its caption text and the
 * caption's FrameLayout container. bind looks up the three IDs in order and throws
 * NullPointerException naming the first missing one. Otherwise the private constructor stores them
 * with the RelativeLayout root.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

import uk.co.senab.photoview.PhotoView;

public final class MPhotoGalleryItemBinding {
    private final RelativeLayout rootView;

    /**
     * PhotoView comes from the uk.co.senab.photoview library.
     */
    public final PhotoView mGalleryPhoto;

    public final TextView mGalleryPhotoCaption;

    public final FrameLayout mGalleryPhotoCaptionContainer;

    private MPhotoGalleryItemBinding(RelativeLayout rootView, PhotoView mGalleryPhoto,
            TextView mGalleryPhotoCaption, FrameLayout mGalleryPhotoCaptionContainer) {
        this.rootView = rootView;
        this.mGalleryPhoto = mGalleryPhoto;
        this.mGalleryPhotoCaption = mGalleryPhotoCaption;
        this.mGalleryPhotoCaptionContainer = mGalleryPhotoCaptionContainer;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static MPhotoGalleryItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent may be null when attachToParent is false; inflation never attaches directly, and only
     * the addView call below does.
     */
    public static MPhotoGalleryItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_photo_gallery_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MPhotoGalleryItemBinding bind(View rootView) {
        int id;
        missingId: {
            // The photo is checked first, so its absence is reported ahead of any missing caption
            // views.
            id = R.id.m_gallery_photo;
            PhotoView mGalleryPhoto = (PhotoView) ViewBindings.findChildViewById(rootView, id);
            if (mGalleryPhoto == null) {
                break missingId;
            }

            // The caption and its container are separate lookups, so a layout lacking either fails
            // even if the photo is present.
            id = R.id.m_gallery_photo_caption;
            TextView mGalleryPhotoCaption = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mGalleryPhotoCaption == null) {
                break missingId;
            }

            id = R.id.m_gallery_photo_caption_container;
            FrameLayout mGalleryPhotoCaptionContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mGalleryPhotoCaptionContainer == null) {
                break missingId;
            }

            return new MPhotoGalleryItemBinding((RelativeLayout) rootView, mGalleryPhoto,
                    mGalleryPhotoCaption, mGalleryPhotoCaptionContainer);
        }
        // id holds the ID of the failing lookup; for example, a missing caption container gives a
        // message ending with the resource name m_gallery_photo_caption_container.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
