/*
 * Wraps the m_buttons_tabbar_content layout in an object holding typed references to its
 * LinearLayout root and to ten views inside it. inflate builds the view tree and hands it to bind,
 * and bind can also be called on an existing tree. bind looks up each child by id in a fixed
 * order, takes the root itself as mTabbarContent, and builds the object only when every lookup
 * succeeds. If any child is absent it throws, naming the first id that failed.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

/**
 * The private constructor means instances come only through bind, and all fields are final, so
 * they keep pointing at the same views for the object's life.
 */
public final class MButtonsTabbarContentBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView mAppLogo;

    @NonNull
    public final ImageButton mAppbarBackButton;

    @NonNull
    public final ImageButton mAppbarBookmarkButton;

    @NonNull
    public final ImageButton mAppbarDownloadsButton;

    @NonNull
    public final ImageButton mAppbarNotificationsButton;

    @NonNull
    public final ImageButton mAppbarSearchButton;

    @NonNull
    public final ImageButton mAppbarSettingsButton;

    @NonNull
    public final ImageButton mAppbarShareButton;

    @NonNull
    public final ImageView mCenteredAppLogo;

    /**
     * This is the same object as the root view, taken by a cast in bind, not by an id lookup.
     */
    @NonNull
    public final LinearLayout mTabbarContent;

    @NonNull
    public final LinearLayout mTopBarMiniplayerContainer;

    /**
     * Seven parameters are ImageButton and two are ImageView, so reordering arguments of the same
     * type still compiles but silently swaps which field holds which view.
     */
    private MButtonsTabbarContentBinding(@NonNull LinearLayout rootView, @NonNull ImageView mAppLogo,
            @NonNull ImageButton mAppbarBackButton, @NonNull ImageButton mAppbarBookmarkButton,
            @NonNull ImageButton mAppbarDownloadsButton,
            @NonNull ImageButton mAppbarNotificationsButton,
            @NonNull ImageButton mAppbarSearchButton, @NonNull ImageButton mAppbarSettingsButton,
            @NonNull ImageButton mAppbarShareButton, @NonNull ImageView mCenteredAppLogo,
            @NonNull LinearLayout mTabbarContent,
            @NonNull LinearLayout mTopBarMiniplayerContainer) {
        this.rootView = rootView;
        this.mAppLogo = mAppLogo;
        this.mAppbarBackButton = mAppbarBackButton;
        this.mAppbarBookmarkButton = mAppbarBookmarkButton;
        this.mAppbarDownloadsButton = mAppbarDownloadsButton;
        this.mAppbarNotificationsButton = mAppbarNotificationsButton;
        this.mAppbarSearchButton = mAppbarSearchButton;
        this.mAppbarSettingsButton = mAppbarSettingsButton;
        this.mAppbarShareButton = mAppbarShareButton;
        this.mCenteredAppLogo = mCenteredAppLogo;
        this.mTabbarContent = mTabbarContent;
        this.mTopBarMiniplayerContainer = mTopBarMiniplayerContainer;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MButtonsTabbarContentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MButtonsTabbarContentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false lets the inflater give the root layout params that match
        // parent without attaching it; attaching is done by hand on the next lines.
        View root = inflater.inflate(R.layout.m_buttons_tabbar_content, parent, false);
        // With attachToParent true, parent must not be null, because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MButtonsTabbarContentBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required child view that is missing.
        int id;
        missingId: {
            // Lookups run in this fixed order and stop at the first failure, so if both the
            // settings and share buttons are missing, only the settings button's id is reported.
            id = R.id.m_app_logo;
            ImageView mAppLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (mAppLogo == null) {
                break missingId;
            }

            id = R.id.m_appbar_back_button;
            ImageButton mAppbarBackButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (mAppbarBackButton == null) {
                break missingId;
            }

            id = R.id.m_appbar_bookmark_button;
            ImageButton mAppbarBookmarkButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (mAppbarBookmarkButton == null) {
                break missingId;
            }

            id = R.id.m_appbar_downloads_button;
            ImageButton mAppbarDownloadsButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (mAppbarDownloadsButton == null) {
                break missingId;
            }

            id = R.id.m_appbar_notifications_button;
            ImageButton mAppbarNotificationsButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (mAppbarNotificationsButton == null) {
                break missingId;
            }

            id = R.id.m_appbar_search_button;
            ImageButton mAppbarSearchButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (mAppbarSearchButton == null) {
                break missingId;
            }

            id = R.id.m_appbar_settings_button;
            ImageButton mAppbarSettingsButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (mAppbarSettingsButton == null) {
                break missingId;
            }

            id = R.id.m_appbar_share_button;
            ImageButton mAppbarShareButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (mAppbarShareButton == null) {
                break missingId;
            }

            id = R.id.m_centered_app_logo;
            ImageView mCenteredAppLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (mCenteredAppLogo == null) {
                break missingId;
            }

            // The root is cast only after nine lookups have succeeded. A root of another type that
            // holds all nine children fails here with ClassCastException, while one lacking a
            // child fails earlier with the missing-id error.
            LinearLayout mTabbarContent = (LinearLayout) rootView;

            // The miniplayer container is checked last, so its absence is reported only when all
            // nine earlier children were found.
            id = R.id.m_top_bar_miniplayer_container;
            LinearLayout mTopBarMiniplayerContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (mTopBarMiniplayerContainer == null) {
                break missingId;
            }

            return new MButtonsTabbarContentBinding((LinearLayout) rootView, mAppLogo,
                    mAppbarBackButton, mAppbarBookmarkButton, mAppbarDownloadsButton,
                    mAppbarNotificationsButton, mAppbarSearchButton, mAppbarSettingsButton,
                    mAppbarShareButton, mCenteredAppLogo, mTabbarContent, mTopBarMiniplayerContainer
            );
        }
        // id still holds the id that failed, and getResourceName gives its package:type/entry name
        // for the exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
