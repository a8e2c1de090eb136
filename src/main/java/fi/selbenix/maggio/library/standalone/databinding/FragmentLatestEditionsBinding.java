/*
 * Wraps an inflated fragment_latest_editions layout and gives typed access to its three issue
 * sections: main, secondary and secondary-by-date. Each section has a FrameLayout card and a
 * LatestEditionsView, and the two secondary sections also have a TextView title. Both inflate
 * overloads end in bind, which resolves the children in a fixed order and stops at the first one
 * that is missing. The root is a NestedScrollView that is exposed twice, through getRoot and as
 * mLatestIssuesScrollView.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsView;
import fi.selbenix.maggio.library.standalone.R;

/**
 * Holds the views of the fragment_latest_editions layout: the latest editions screen; the scroll view is the root itself.
 */
public final class FragmentLatestEditionsBinding implements ViewBinding {
    @NonNull
    private final NestedScrollView rootView;

    @NonNull
    public final FrameLayout mainIssuesCardView;

    @NonNull
    public final LatestEditionsView mainIssuesView;

    /**
     * This is the same object as rootView. The layout's scroll view is its root, so bind assigns
     * it by cast rather than by lookup.
     */
    @NonNull
    public final NestedScrollView mLatestIssuesScrollView;

    @NonNull
    public final FrameLayout secondaryDateIssuesCardView;

    @NonNull
    public final TextView secondaryDateIssuesTitle;

    @NonNull
    public final LatestEditionsView secondaryDateIssuesView;

    @NonNull
    public final FrameLayout secondaryIssuesCardView;

    @NonNull
    public final TextView secondaryIssuesTitle;

    @NonNull
    public final LatestEditionsView secondaryIssuesView;

    private FragmentLatestEditionsBinding(@NonNull NestedScrollView rootView, @NonNull FrameLayout mainIssuesCardView, @NonNull LatestEditionsView mainIssuesView, @NonNull NestedScrollView mLatestIssuesScrollView, @NonNull FrameLayout secondaryDateIssuesCardView, @NonNull TextView secondaryDateIssuesTitle, @NonNull LatestEditionsView secondaryDateIssuesView, @NonNull FrameLayout secondaryIssuesCardView, @NonNull TextView secondaryIssuesTitle, @NonNull LatestEditionsView secondaryIssuesView) {
        this.rootView = rootView;
        this.mainIssuesCardView = mainIssuesCardView;
        this.mainIssuesView = mainIssuesView;
        this.mLatestIssuesScrollView = mLatestIssuesScrollView;
        this.secondaryDateIssuesCardView = secondaryDateIssuesCardView;
        this.secondaryDateIssuesTitle = secondaryDateIssuesTitle;
        this.secondaryDateIssuesView = secondaryDateIssuesView;
        this.secondaryIssuesCardView = secondaryIssuesCardView;
        this.secondaryIssuesTitle = secondaryIssuesTitle;
        this.secondaryIssuesView = secondaryIssuesView;
    }

    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentLatestEditionsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentLatestEditionsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so bind always gets the layout root rather than the parent.
        // Attaching is done separately by addView only when attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_latest_editions, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentLatestEditionsBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup sets id before searching, so a break leaves id on the missing view and the
        // exception after the block names it. Views are checked in field order, so only the first
        // missing one is reported even if several are absent.
        missingId: {
            id = R.id.main_issues_card_view;
            FrameLayout mainIssuesCardView = ViewBindings.findChildViewById(rootView, id);
            if (mainIssuesCardView == null) {
                break missingId;
            }

            id = R.id.main_issues_view;
            LatestEditionsView mainIssuesView = ViewBindings.findChildViewById(rootView, id);
            if (mainIssuesView == null) {
                break missingId;
            }

            // No lookup is needed because the root itself is this view, so it cannot be missing. A
            // root of another type throws ClassCastException instead of the missing-view
            // exception.
            NestedScrollView mLatestIssuesScrollView = (NestedScrollView) rootView;

            id = R.id.secondary_date_issues_card_view;
            FrameLayout secondaryDateIssuesCardView = ViewBindings.findChildViewById(rootView, id);
            if (secondaryDateIssuesCardView == null) {
                break missingId;
            }

            id = R.id.secondary_date_issues_title;
            TextView secondaryDateIssuesTitle = ViewBindings.findChildViewById(rootView, id);
            if (secondaryDateIssuesTitle == null) {
                break missingId;
            }

            id = R.id.secondary_date_issues_view;
            LatestEditionsView secondaryDateIssuesView = ViewBindings.findChildViewById(rootView, id);
            if (secondaryDateIssuesView == null) {
                break missingId;
            }

            id = R.id.secondary_issues_card_view;
            FrameLayout secondaryIssuesCardView = ViewBindings.findChildViewById(rootView, id);
            if (secondaryIssuesCardView == null) {
                break missingId;
            }

            id = R.id.secondary_issues_title;
            TextView secondaryIssuesTitle = ViewBindings.findChildViewById(rootView, id);
            if (secondaryIssuesTitle == null) {
                break missingId;
            }

            id = R.id.secondary_issues_view;
            LatestEditionsView secondaryIssuesView = ViewBindings.findChildViewById(rootView, id);
            if (secondaryIssuesView == null) {
                break missingId;
            }

            return new FragmentLatestEditionsBinding((NestedScrollView) rootView, mainIssuesCardView, mainIssuesView, mLatestIssuesScrollView, secondaryDateIssuesCardView, secondaryDateIssuesTitle, secondaryDateIssuesView, secondaryIssuesCardView, secondaryIssuesTitle, secondaryIssuesView);
        }
        // getResourceName turns the numeric id into its package:type/name form, so the message is
        // readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
