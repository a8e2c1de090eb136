/*
 * Binds the springboard issue grid item layout. It has the same set of views as the plain grid
 * issue item: a FrameLayout root with an image, info area, name, progress bar, progress text, a
 * loading-progress frame and a selected overlay. The inflate methods create the layout and pass
 * its root to bind, which checks each child in a fixed order and either builds the instance or
 * throws. The root doubles as mCardViewWrapper, so those two fields hold one object.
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

public final class MRecyclerGridSpringboardItemIssueBinding implements ViewBinding {
    /**
     * Private and returned by getRoot. It holds the same view as mCardViewWrapper.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Not found by id. It is the root itself, so anything set on it affects the whole item.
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
     * Must be a ContentLoadingProgressBar in the layout, or the cast in bind throws
     * ClassCastException.
     */
    @NonNull
    public final ContentLoadingProgressBar mProgress;

    @NonNull
    public final TextView mProgressText;

    @NonNull
    public final LinearLayout mSelectedIssueOverlay;

    /**
     * Only bind calls this, after all lookups have succeeded, so every field is non-null once the
     * object exists.
     */
    private MRecyclerGridSpringboardItemIssueBinding(@NonNull FrameLayout rootView,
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
    public static MRecyclerGridSpringboardItemIssueBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root gets no parent layout params and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MRecyclerGridSpringboardItemIssueBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // False is always passed so the inflater does not attach. A given parent is still used to
        // build matching layout params.
        View root = inflater.inflate(R.layout.m_recycler_grid_springboard_item_issue, parent, false);
        if (attachToParent) {
            // Manual attach that dereferences parent, so a true attachToParent requires a non-null
            // parent.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MRecyclerGridSpringboardItemIssueBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The root cast comes first and needs no lookup, so it never triggers the missing-view
            // path. It does throw ClassCastException for a non-FrameLayout root.
            FrameLayout mCardViewWrapper = (FrameLayout) rootView;

            // id is assigned before each search, so when a search returns null, the break leaves
            // id set to the absent view. The order of these blocks decides which missing view is
            // reported first.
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

            // Reached only when all seven children were found.
            return new MRecyclerGridSpringboardItemIssueBinding((FrameLayout) rootView,
                    mCardViewWrapper, mImage, mInfoArea, mIssueLoadingProgress, mName, mProgress,
                    mProgressText, mSelectedIssueOverlay);
        }
        // Resolves the id to its resource name so the NullPointerException message says which view
        // the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
