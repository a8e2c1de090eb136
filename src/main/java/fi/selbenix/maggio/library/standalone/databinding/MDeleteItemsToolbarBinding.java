/*
 * Wraps the m_delete_items_toolbar layout in an object holding typed references to its
 * LinearLayout root, four buttons and two inner containers. inflate builds the view tree and
 * passes it to bind, and bind can also be called on an existing tree. bind takes the root itself
 * as mDeleteItemsToolbar, then looks up the six children by id in a fixed order, building the
 * object only when all are found. Otherwise it throws, naming the first missing id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MDeleteItemsToolbarBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * This is the same object as the root view, obtained by a cast in bind rather than by id.
     */
    @NonNull
    public final LinearLayout mDeleteItemsToolbar;

    @NonNull
    public final Button mToolbarDeleteItemsButton;

    @NonNull
    public final Button mToolbarDeleteItemsDeleteButton;

    @NonNull
    public final Button mToolbarDeleteItemsDoneButton;

    /**
     * Both the active and the inactive containers are required, so bind fails if either one is
     * absent.
     */
    @NonNull
    public final LinearLayout mToolbarDeleteItemsEditActive;

    @NonNull
    public final LinearLayout mToolbarDeleteItemsEditInactive;

    @NonNull
    public final Button mToolbarDeleteItemsSelectAllButton;

    /**
     * There are four Button parameters and three LinearLayout parameters, so swapping two
     * arguments of the same type still compiles but crosses the fields.
     */
    private MDeleteItemsToolbarBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout mDeleteItemsToolbar,
            @NonNull Button mToolbarDeleteItemsButton,
            @NonNull Button mToolbarDeleteItemsDeleteButton,
            @NonNull Button mToolbarDeleteItemsDoneButton,
            @NonNull LinearLayout mToolbarDeleteItemsEditActive,
            @NonNull LinearLayout mToolbarDeleteItemsEditInactive,
            @NonNull Button mToolbarDeleteItemsSelectAllButton) {
        this.rootView = rootView;
        this.mDeleteItemsToolbar = mDeleteItemsToolbar;
        this.mToolbarDeleteItemsButton = mToolbarDeleteItemsButton;
        this.mToolbarDeleteItemsDeleteButton = mToolbarDeleteItemsDeleteButton;
        this.mToolbarDeleteItemsDoneButton = mToolbarDeleteItemsDoneButton;
        this.mToolbarDeleteItemsEditActive = mToolbarDeleteItemsEditActive;
        this.mToolbarDeleteItemsEditInactive = mToolbarDeleteItemsEditInactive;
        this.mToolbarDeleteItemsSelectAllButton = mToolbarDeleteItemsSelectAllButton;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MDeleteItemsToolbarBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MDeleteItemsToolbarBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false gives the root layout params suited to parent without
        // attaching it; attaching is done by hand just after.
        View root = inflater.inflate(R.layout.m_delete_items_toolbar, parent, false);
        // When attachToParent is true, parent must not be null, since addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MDeleteItemsToolbarBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required child view that is missing.
        int id;
        missingId: {
            // A root that is not a LinearLayout fails this cast with ClassCastException before any
            // child lookup.
            LinearLayout mDeleteItemsToolbar = (LinearLayout) rootView;

            // Six lookups run in this order and stop at the first failure. For example, if the
            // done button and the select-all button are both missing, only the done button's id is
            // reported.
            id = R.id.m_toolbar_delete_items_button;
            Button mToolbarDeleteItemsButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (mToolbarDeleteItemsButton == null) {
                break missingId;
            }

            id = R.id.m_toolbar_delete_items_delete_button;
            Button mToolbarDeleteItemsDeleteButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (mToolbarDeleteItemsDeleteButton == null) {
                break missingId;
            }

            id = R.id.m_toolbar_delete_items_done_button;
            Button mToolbarDeleteItemsDoneButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (mToolbarDeleteItemsDoneButton == null) {
                break missingId;
            }

            id = R.id.m_toolbar_delete_items_edit_active;
            LinearLayout mToolbarDeleteItemsEditActive = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (mToolbarDeleteItemsEditActive == null) {
                break missingId;
            }

            id = R.id.m_toolbar_delete_items_edit_inactive;
            LinearLayout mToolbarDeleteItemsEditInactive = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (mToolbarDeleteItemsEditInactive == null) {
                break missingId;
            }

            id = R.id.m_toolbar_delete_items_select_all_button;
            Button mToolbarDeleteItemsSelectAllButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (mToolbarDeleteItemsSelectAllButton == null) {
                break missingId;
            }

            return new MDeleteItemsToolbarBinding((LinearLayout) rootView, mDeleteItemsToolbar,
                    mToolbarDeleteItemsButton, mToolbarDeleteItemsDeleteButton,
                    mToolbarDeleteItemsDoneButton, mToolbarDeleteItemsEditActive,
                    mToolbarDeleteItemsEditInactive, mToolbarDeleteItemsSelectAllButton);
        }
        // id still holds the failing id, and getResourceName turns it into a package:type/entry
        // name for the exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
