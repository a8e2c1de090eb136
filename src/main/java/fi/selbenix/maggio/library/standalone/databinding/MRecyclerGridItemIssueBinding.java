/*
 * Binds the issue grid item layout, whose FrameLayout root holds an image, an info area, a name
 * label, a progress bar with its text, a loading-progress frame and a selected overlay. The
 * inflate methods create the layout and pass its root to bind, which resolves each child by id in
 * a fixed order. bind fails on the first absent child. The root is also exposed as
 * mCardViewWrapper, so two fields refer to the same view.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MRecyclerGridItemIssueBinding implements ViewBinding {
    /**
     * Returned by getRoot. It is the same object as mCardViewWrapper, because bind passes rootView
     * for both.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Not found by id. It is the root view itself, so changes to it, such as padding or
     * visibility, apply to the whole item.
     */
    @NonNull
    public final FrameLayout mCardViewWrapper;

    @NonNull
    public final ImageView mImage;

    @NonNull
    public final RelativeLayout mInfoArea;

    @NonNull
    public final FrameLayout mIssueLoadingProgress;

    @NonNull
    public final TextView mName;

    /**
     * A ContentLoadingProgressBar, so the layout must declare this exact type under m_progress or
     * the cast in bind fails.
     */
    @NonNull
    public final ContentLoadingProgressBar mProgress;

    @NonNull
    public final TextView mProgressText;

    @NonNull
    public final LinearLayout mSelectedIssueOverlay;

    /**
     * Private, so instances come only from bind, after every child has been found. This means no
     * field is ever null.
     */
    private MRecyclerGridItemIssueBinding(@NonNull FrameLayout rootView,
            @NonNull FrameLayout mCardViewWrapper, @NonNull ImageView mImage,
            @NonNull RelativeLayout mInfoArea, @NonNull FrameLayout mIssueLoadingProgress,
            @NonNull TextView mName, @NonNull ContentLoadingProgressBar mProgress,
            @NonNull TextView mProgressText, @NonNull LinearLayout mSelectedIssueOverlay) {
        this.rootView = rootView;
        this.mCardViewWrapper = mCardViewWrapper;
        this.mImage = mImage;
        this.mInfoArea = mInfoArea;
        this.mIssueLoadingProgress = mIssueLoadingProgress;
        this.mName = mName;
        this.mProgress = mProgress;
        this.mProgressText = mProgressText;
        this.mSelectedIssueOverlay = mSelectedIssueOverlay;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MRecyclerGridItemIssueBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and leaves the root detached, for callers that attach it
        // themselves later.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MRecyclerGridItemIssueBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches the root here. When a parent is given, it still supplies the
        // layout params the root needs inside that parent type.
        View root = inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false);
        if (attachToParent) {
            // Reached only when attachToParent is true, and then parent must be non-null.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MRecyclerGridItemIssueBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // Taken from rootView without a lookup, so it can never be the missing view. The cast
            // throws ClassCastException if the root is not a FrameLayout.
            FrameLayout mCardViewWrapper = (FrameLayout) rootView;

            // Every lookup sets id first. If the result is null, the break jumps out with id still
            // holding the id of the absent view, and it is named in the exception below.
            id = R.id.m_image;
            ImageView mImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (mImage == null) {
                break missingId;
            }

            id = R.id.m_info_area;
            RelativeLayout mInfoArea = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (mInfoArea == null) {
                break missingId;
            }

            id = R.id.m_issue_loading_progress;
            FrameLayout mIssueLoadingProgress = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mIssueLoadingProgress == null) {
                break missingId;
            }

            id = R.id.m_name;
            TextView mName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mName == null) {
                break missingId;
            }

            id = R.id.m_progress;
            // The lookup returns a plain View, so if the layout uses another widget under this id,
            // the cast throws ClassCastException instead of the missing-view error.
            ContentLoadingProgressBar mProgress = (ContentLoadingProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (mProgress == null) {
                break missingId;
            }

            id = R.id.m_progress_text;
            TextView mProgressText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mProgressText == null) {
                break missingId;
            }

            id = R.id.m_selected_issue_overlay;
            LinearLayout mSelectedIssueOverlay = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (mSelectedIssueOverlay == null) {
                break missingId;
            }

            // Reached only when all seven lookups succeeded, so every constructor argument is
            // non-null.
            return new MRecyclerGridItemIssueBinding((FrameLayout) rootView, mCardViewWrapper,
                    mImage, mInfoArea, mIssueLoadingProgress, mName, mProgress, mProgressText,
                    mSelectedIssueOverlay);
        }
        // getResourceName turns the numeric id into a readable resource name for the message. The
        // exception is a NullPointerException, not a checked type.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
