/*
 * Binds an issue item layout: a LinearLayout root with six required children, namely an ImageView,
 * a FrameLayout, a name TextView, a ContentLoadingProgressBar, a progress TextView and a
 * LinearLayout overlay. Both inflate overloads call bind, the only route to the private
 * constructor, so an instance either has every reference set or is never created. bind searches
 * for the children one after another in that order and throws a NullPointerException naming the
 * first id it cannot find.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MIssueViewBinding {
    private final LinearLayout rootView;
    public final ImageView mImage;
    public final FrameLayout mIssueLoadingProgress;
    public final TextView mName;
    public final ContentLoadingProgressBar mProgress;
    public final TextView mProgressText;
    public final LinearLayout mSelectedIssueOverlay;

    /**
     * Arguments map to fields by position. The two TextViews and the two LinearLayouts share
     * types, so swapping them would still compile but would point fields at the wrong views.
     */
    private MIssueViewBinding(LinearLayout linearLayout, ImageView imageView, FrameLayout frameLayout, TextView textView, ContentLoadingProgressBar contentLoadingProgressBar, TextView textView2, LinearLayout linearLayout2) {
        this.rootView = linearLayout;
        this.mImage = imageView;
        this.mIssueLoadingProgress = frameLayout;
        this.mName = textView;
        this.mProgress = contentLoadingProgressBar;
        this.mProgressText = textView2;
        this.mSelectedIssueOverlay = linearLayout2;
    }

    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static MIssueViewBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static MIssueViewBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // attachToRoot is false so that bind receives the inflated root, not the parent. Adding to
        // the parent happens only when z is true, and in that case the parent must be non-null.
        View inflate = layoutInflater.inflate(R.layout.m_issue_view, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static MIssueViewBinding bind(View view) {
        // holds the id of the view currently being looked up, for the error message
        int id = R.id.m_image;
        // findChildViewById searches the children of the passed view rather than the view itself;
        // the root is only cast at the end.
        ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, id);
        if (imageView != null) {
            id = R.id.m_issue_loading_progress;
            FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(view, id);
            if (frameLayout != null) {
                id = R.id.m_name;
                TextView textView = (TextView) ViewBindings.findChildViewById(view, id);
                if (textView != null) {
                    id = R.id.m_progress;
                    ContentLoadingProgressBar contentLoadingProgressBar = (ContentLoadingProgressBar) ViewBindings.findChildViewById(view, id);
                    if (contentLoadingProgressBar != null) {
                        id = R.id.m_progress_text;
                        TextView textView2 = (TextView) ViewBindings.findChildViewById(view, id);
                        if (textView2 != null) {
                            id = R.id.m_selected_issue_overlay;
                            LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
                            if (linearLayout != null) {
                                // The LinearLayout cast on the root runs last, so a different root
                                // type gives ClassCastException only after all six children were
                                // found.
                                return new MIssueViewBinding((LinearLayout) view, imageView, frameLayout, textView, contentLoadingProgressBar, textView2, linearLayout);
                            }
                        }
                    }
                }
            }
        }
        // For example, if m_progress is missing, the image, frame and name lookups succeed, id was
        // last set to m_progress, and the message shows its full resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
