/*
 * Binds the m_activity_library layout, whose root must be a CoordinatorLayout, to four typed
 * fields: a BottomNavigationView, two FrameLayouts and a SwipeRefreshLayout. Callers get an
 * instance only through inflate or bind; inflate builds the view tree and then calls bind, which
 * looks up each child by ID in a fixed order. Any missing ID aborts with a NullPointerException
 * naming that ID, so the fields of a returned binding are never null.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MActivityLibraryBinding {
    /**
     * Typed as CoordinatorLayout because bind casts the root view to that class.
     */
    private final CoordinatorLayout rootView;
    public final BottomNavigationView mBottomNavigationBar;
    public final FrameLayout mLibraryContentView;
    public final FrameLayout mLibraryFragmentContainer;
    public final SwipeRefreshLayout mRemoteDataLoadingIndicator;

    private MActivityLibraryBinding(CoordinatorLayout rootView,
            BottomNavigationView mBottomNavigationBar, FrameLayout mLibraryContentView,
            FrameLayout mLibraryFragmentContainer, SwipeRefreshLayout mRemoteDataLoadingIndicator) {
        this.rootView = rootView;
        this.mBottomNavigationBar = mBottomNavigationBar;
        this.mLibraryContentView = mLibraryContentView;
        this.mLibraryFragmentContainer = mLibraryFragmentContainer;
        this.mRemoteDataLoadingIndicator = mRemoteDataLoadingIndicator;
    }

    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MActivityLibraryBinding inflate(@NonNull LayoutInflater inflater) {
        // Shorthand for inflating a detached tree with no parent and no attachment.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MActivityLibraryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates without attaching, so the layout root, not the parent, comes back and
        // can be bound; parent, when given, only supplies layout parameters to the root.
        // Attachment, if requested, follows through addView and requires a non-null parent.
        View root = inflater.inflate(R.layout.m_activity_library, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MActivityLibraryBinding bind(@NonNull View rootView) {
        // Holds the ID of the current lookup so the code after the labeled block can name the one
        // that was missing.
        int id;
        missingId: {
            id = R.id.m_bottom_navigation_bar;
            BottomNavigationView mBottomNavigationBar = (BottomNavigationView) ViewBindings.findChildViewById(rootView, id);
            if (mBottomNavigationBar == null) {
                break missingId;
            }

            id = R.id.m_library_content_view;
            FrameLayout mLibraryContentView = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mLibraryContentView == null) {
                break missingId;
            }

            id = R.id.m_library_fragment_container;
            FrameLayout mLibraryFragmentContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mLibraryFragmentContainer == null) {
                break missingId;
            }

            id = R.id.m_remote_data_loading_indicator;
            SwipeRefreshLayout mRemoteDataLoadingIndicator = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
            if (mRemoteDataLoadingIndicator == null) {
                break missingId;
            }

            // The CoordinatorLayout cast happens only after all four lookups pass; a root of
            // another class throws ClassCastException here.
            return new MActivityLibraryBinding((CoordinatorLayout) rootView, mBottomNavigationBar,
                    mLibraryContentView, mLibraryFragmentContainer, mRemoteDataLoadingIndicator);
        }
        // getResourceName turns the numeric ID into its resource name for the error message, so
        // the log shows which layout entry is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
