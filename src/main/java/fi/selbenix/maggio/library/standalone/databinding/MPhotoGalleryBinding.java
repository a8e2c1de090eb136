/*
 * Wraps the m_photo_gallery layout: a RelativeLayout root with a close button, a count indicator
 * text, an appcompat Toolbar and a CustomViewPager. inflate builds the tree and passes it to bind,
 * which finds the four children in that order. The private constructor runs only if all four
 * exist. A missing child makes bind throw NullPointerException with its resource name.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;

import androidx.viewbinding.ViewBindings;

public final class MPhotoGalleryBinding {
    /**
     * getRoot exposes it as a RelativeLayout.
     */
    private final RelativeLayout rootView;

    public final Button mPhotoGalleryCloseButton;

    public final TextView mPhotoGalleryCountIndicator;

    public final Toolbar mPhotoGalleryToolbar;

    public final CustomViewPager mPhotoGalleryViewPager;

    private MPhotoGalleryBinding(RelativeLayout rootView, Button mPhotoGalleryCloseButton,
            TextView mPhotoGalleryCountIndicator, Toolbar mPhotoGalleryToolbar,
            CustomViewPager mPhotoGalleryViewPager) {
        this.rootView = rootView;
        this.mPhotoGalleryCloseButton = mPhotoGalleryCloseButton;
        this.mPhotoGalleryCountIndicator = mPhotoGalleryCountIndicator;
        this.mPhotoGalleryToolbar = mPhotoGalleryToolbar;
        this.mPhotoGalleryViewPager = mPhotoGalleryViewPager;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static MPhotoGalleryBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToParent true needs a non-null parent, because the root is added through
     * parent.addView.
     */
    public static MPhotoGalleryBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_photo_gallery, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MPhotoGalleryBinding bind(View rootView) {
        int id;
        // Each check breaks out to the shared throw; id is reassigned right before each lookup, so
        // the message matches the view that failed.
        missingId: {
            id = R.id.m_photo_gallery_close_button;
            Button mPhotoGalleryCloseButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (mPhotoGalleryCloseButton == null) {
                break missingId;
            }

            id = R.id.m_photo_gallery_count_indicator;
            TextView mPhotoGalleryCountIndicator = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mPhotoGalleryCountIndicator == null) {
                break missingId;
            }

            id = R.id.m_photo_gallery_toolbar;
            // This is the androidx.appcompat Toolbar, not the platform one; a platform Toolbar
            // with this ID would fail this cast.
            Toolbar mPhotoGalleryToolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
            if (mPhotoGalleryToolbar == null) {
                break missingId;
            }

            id = R.id.m_photo_gallery_view_pager;
            // The cast fails with ClassCastException if the view pager ID refers to another view
            // class.
            CustomViewPager mPhotoGalleryViewPager = (CustomViewPager) ViewBindings.findChildViewById(rootView, id);
            if (mPhotoGalleryViewPager == null) {
                break missingId;
            }

            // The root cast to RelativeLayout happens only after all four lookups succeed.
            return new MPhotoGalleryBinding((RelativeLayout) rootView, mPhotoGalleryCloseButton,
                    mPhotoGalleryCountIndicator, mPhotoGalleryToolbar, mPhotoGalleryViewPager);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
