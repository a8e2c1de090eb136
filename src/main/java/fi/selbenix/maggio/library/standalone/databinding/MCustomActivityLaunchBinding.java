/*
 * Wraps the m_custom_activity_launch layout in an object holding typed references to its
 * FrameLayout root, a connection-error text, a progress bar and a logo image. inflate builds the
 * view tree and hands it to bind, and bind can also be called on an existing tree. bind looks up
 * the three children by id in order, uses the root itself as mSplashBackgroundView, and throws
 * with the first missing id if any lookup fails.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MCustomActivityLaunchBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final TextView launchActivityConnectionError;

    @NonNull
    public final ProgressBar launchActivityProgressBar;

    /**
     * This is the same object as the root view, so changes made through it also apply to
     * getRoot().
     */
    @NonNull
    public final FrameLayout mSplashBackgroundView;

    @NonNull
    public final AppCompatImageView mSplashLogoImageView;

    private MCustomActivityLaunchBinding(@NonNull FrameLayout rootView,
            @NonNull TextView launchActivityConnectionError,
            @NonNull ProgressBar launchActivityProgressBar,
            @NonNull FrameLayout mSplashBackgroundView,
            @NonNull AppCompatImageView mSplashLogoImageView) {
        this.rootView = rootView;
        this.launchActivityConnectionError = launchActivityConnectionError;
        this.launchActivityProgressBar = launchActivityProgressBar;
        this.mSplashBackgroundView = mSplashBackgroundView;
        this.mSplashLogoImageView = mSplashLogoImageView;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MCustomActivityLaunchBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MCustomActivityLaunchBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false lets the inflater give the root layout params for parent
        // without attaching it; the attach is done by hand below.
        View root = inflater.inflate(R.layout.m_custom_activity_launch, parent, false);
        // parent must be non-null whenever attachToParent is true, or addView cannot be called.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MCustomActivityLaunchBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required child view that is missing.
        int id;
        missingId: {
            // The error text is checked first and the progress bar second, so when both are
            // missing only the error text's id is named.
            id = R.id.launch_activity_connection_error;
            TextView launchActivityConnectionError = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (launchActivityConnectionError == null) {
                break missingId;
            }

            id = R.id.launch_activity_progress_bar;
            ProgressBar launchActivityProgressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (launchActivityProgressBar == null) {
                break missingId;
            }

            // This cast runs only after the first two lookups succeed; a root that is not a
            // FrameLayout throws ClassCastException here, before the logo lookup.
            FrameLayout mSplashBackgroundView = (FrameLayout) rootView;

            id = R.id.m_splash_logo_image_view;
            AppCompatImageView mSplashLogoImageView = (AppCompatImageView) ViewBindings.findChildViewById(rootView,
                    id);
            if (mSplashLogoImageView == null) {
                break missingId;
            }

            return new MCustomActivityLaunchBinding((FrameLayout) rootView,
                    launchActivityConnectionError, launchActivityProgressBar, mSplashBackgroundView,
                    mSplashLogoImageView);
        }
        // id holds the id that failed, and getResourceName gives its package:type/entry name for
        // the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
