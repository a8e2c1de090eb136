/*
 * Drives a deletion toolbar made of two containers: an inactive one with the button that enters
 * deletion mode, and an active one with delete, select-all and done buttons. The active
 * container's visibility acts as the mode state. Clicks and close swap which container is shown.
 * Labels come from the current LocaleContext, and update flips the select button between "select
 * all" and "select none". The Listener reports whether there are items and receives every mode
 * change and button press.
 */
package fi.selbenix.maggio.library.ui;

import android.view.View;
import android.widget.Button;

import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.standalone.R;

public class DeleteItemsToolbar {

    private final View mDeleteItemsToolbar;
    private final View mInactiveContainer;
    private final View mActiveContainer;
    private final Listener mListener;
    private final LocaleContext mLocaleContext;
    private final Button mActivateDeleteItemsButton;
    private final Button mDeleteButton;
    private final Button mSelectButton;

    /**
     * Callbacks that the toolbar invokes. viewContainsItems is queried on each update to decide
     * whether the activate button is enabled.
     */
    public interface Listener {
        void onItemDeletionModeActivated();
        void onDeleteButton();
        void onSelectButton();
        void onDone();
        boolean viewContainsItems();
    }

    /**
     * The activate button is looked up in the inactive container and the other three in the active
     * one. Any missing button throws IllegalStateException before labels or click handlers are
     * set.
     */
    public DeleteItemsToolbar(View deleteItemsToolbar, final View inactiveContainer, final View activeContainer, String activateButtonText, Listener listener) {
        mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
        mDeleteItemsToolbar = deleteItemsToolbar;
        mInactiveContainer = inactiveContainer;
        mActiveContainer = activeContainer;
        mListener = listener;

        mActivateDeleteItemsButton = (Button) inactiveContainer.findViewById(R.id.m_toolbar_delete_items_button);
        if (mActivateDeleteItemsButton == null) {
            throw new IllegalStateException("deleteItemsButton cannot be null");
        }

        mDeleteButton = (Button) activeContainer.findViewById(R.id.m_toolbar_delete_items_delete_button);
        if (mDeleteButton == null) {
            throw new IllegalStateException("mDeleteButton cannot be null");
        }

        mSelectButton = (Button) activeContainer.findViewById(R.id.m_toolbar_delete_items_select_all_button);
        if (mSelectButton == null) {
            throw new IllegalStateException("mSelectButton cannot be null");
        }

        Button doneButton = (Button) activeContainer.findViewById(R.id.m_toolbar_delete_items_done_button);
        if (doneButton == null) {
            throw new IllegalStateException("doneButton cannot be null");
        }

        mActivateDeleteItemsButton.setText(activateButtonText);
        mDeleteButton.setText(mLocaleContext.getString(R.string.ui_delete));
        mSelectButton.setText(mLocaleContext.getString(R.string.ui_select_all));
        doneButton.setText(mLocaleContext.getString(R.string.ui_done));

        mActivateDeleteItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets state before deletion mode is shown: the delete button is disabled, the
                // select button reads "select all", and the activate button's enabled state is
                // recomputed.
                update(false);
                inactiveContainer.setVisibility(View.GONE);
                activeContainer.setVisibility(View.VISIBLE);
                mListener.onItemDeletionModeActivated();
            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener deletes first and close runs afterwards, so onDeleteButton always
                // precedes the onDone that close fires.
                mListener.onDeleteButton();
                close();
            }
        });

        mSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSelectButton();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    /**
     * onDone fires only if the active container was not GONE, so calling close again, or calling
     * it while already inactive, does not notify the listener twice. For example,
     * setVisible(false) while inactive fires no onDone.
     */
    public void close() {
        boolean wasActive = mActiveContainer.getVisibility() != View.GONE;
        mInactiveContainer.setVisibility(View.VISIBLE);
        mActiveContainer.setVisibility(View.GONE);
        if (wasActive) {
            mListener.onDone();
        }
    }

    /**
     * GONE removes the select button from the layout rather than just hiding it.
     */
    public void setSelectAllEnabled(boolean enabled) {
        if (enabled) {
            mSelectButton.setVisibility(View.VISIBLE);
        } else {
            mSelectButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hiding the toolbar also leaves deletion mode, which fires onDone if that mode was active.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            mDeleteItemsToolbar.setVisibility(View.VISIBLE);
        } else {
            mDeleteItemsToolbar.setVisibility(View.GONE);
            close();
        }
    }

    /**
     * selected controls both whether delete is enabled and the select button's label: true enables
     * delete and shows "select none". The activate button's enabled state is refreshed from the
     * listener on every call.
     */
    public void update(boolean selected) {
        mDeleteButton.setEnabled(selected);
        mActivateDeleteItemsButton.setEnabled(mListener.viewContainsItems());
        if (selected) {
            mSelectButton.setText(mLocaleContext.getString(R.string.ui_select_none));
        } else {
            mSelectButton.setText(mLocaleContext.getString(R.string.ui_select_all));
        }
    }


    /**
     * Returns the outer toolbar view's height, which is 0 until that view has been laid out.
     */
    public int getHeight() {
        return mDeleteItemsToolbar.getHeight();
    }
}
