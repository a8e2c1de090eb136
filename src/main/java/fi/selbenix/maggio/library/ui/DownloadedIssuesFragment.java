/*
 * Shows the downloaded issues in a grid, with a full-width header at adapter position 0, and lets
 * the user select and delete them. DownloadedIssuesLoader fills the grid through onIssuesLoaded,
 * which replaces mIssues and clears the selection. DeleteItemsToolbar drives delete mode through
 * onItemDeletionModeActivated, onSelectButton, onDeleteButton and onDone. mSelectedPositions is
 * shared by the click handler, the adapter's isSelected check and deletion. A self-renewing global
 * layout listener sets the card's bottom margin for the toolbar whenever the grid cannot show
 * every item at once.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.editions.internal.ads.AdManagerHolder;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.editions.internal.service.IssueDownloader;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.loader.DownloadedIssuesLoader;
import fi.selbenix.maggio.library.loader.IssueLoader;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager;
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider;
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration;
import fi.selbenix.maggio.library.util.ProgressChangeHandler;
import fi.selbenix.maggio.library.util.UIUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class DownloadedIssuesFragment extends Fragment implements DeleteItemsToolbar.Listener, IssueViewHolderProvider, IssueLoader.IssueLoaderListener, DownloadedIssuesAdapter.SelectionDelegate, ScrollableFragment
{
    private static final String KEY_POSITION = "position";

    private DynamicColumnsGridLayoutManager mLayoutManager;
    private RecyclerView mGridView;
    private TextView mEmptyText;
    private IssueCallbacks mCallbacks;
    private DownloadedIssuesLoader mDownloadedIssuesLoader;
    private DownloadedIssuesAdapter mIssuesAdapter;
    private LocalBroadcastManager mBroadcastManager;
    private View mCardView;
    private DeleteItemsToolbar mDeleteItemsToolbar;
    /**
     * True between onItemDeletionModeActivated and onDone; while set, clicks toggle the selection
     * instead of opening the issue.
     */
    private boolean mInDeleteMode;
    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    private final BroadcastReceiver mProgressChangeReceiver = new ProgressChangeHandler(this);
    /**
     * Read as indices into mIssues by deleteSelectedItems; cleared when the list is replaced and
     * when delete mode starts or ends.
     */
    private final HashSet<Integer> mSelectedPositions = new HashSet<>();
    private List<CatalogEntry> mIssues = new ArrayList<>();
    private final AdManagerHolder mAdManagerHolder = AdManagerHolder.INSTANCE;
    /**
     * Null unless the holder is configured when the fragment is constructed; deleteSelectedItems
     * throws if it is null.
     */
    private final AdManager mAdManager = mAdManagerHolder.isConfigured() ? mAdManagerHolder.adManager() : null;
    private int position = 0;

    public DownloadedIssuesFragment()
    {
    }

    /**
     * Resolves every selected index to its entry before deleting anything, then deletes each issue
     * and cleans its download directory. All cleanup callbacks share one list of GUIDs, so
     * onIssueDeleted can tell when the last one has finished. Example: indices 0 and 2 collect two
     * GUIDs; the first callback leaves one, and the second empties the list and triggers the only
     * refresh.
     */
    private void deleteSelectedItems()
    {
        if (mAdManager == null) throw new IllegalStateException("Ad manager is null");
        ArrayList<CatalogEntry> itemsToDelete = new ArrayList<>();
        for (int position : mSelectedPositions) {
            itemsToDelete.add(mIssues.get(position));
        }

        ArrayList<String> identifiersForDeletedItems = new ArrayList<>();
        for (final CatalogEntry item : itemsToDelete) {
            identifiersForDeletedItems.add(item.getGuid());
        }

        for (final CatalogEntry item : itemsToDelete) {
            IssueDownloader.INSTANCE.deleteIssue(item.getUuid());
            LibraryAnalytics.INSTANCE.write(Event.create("Did delete issue dir").withAttribute("All", 0));
            IssueDownloader.INSTANCE.cleanIssueDownloadDir(getActivity(), item.getGuid(), mAdManager,
                    () -> onIssueDeleted(identifiersForDeletedItems, item));
        }
    }

    /**
     * Uses strict comparisons against the grid's drawing rectangle, so an item touching an edge
     * counts as not fully visible. Example: with a rectangle from 0 to 1000, a view at y 0 and
     * height 200 fails because 0 < 0 is false, while one at y 10 spans 10 to 210 and passes.
     */
    private boolean itemViewIsFullyVisibleInGridView(@NonNull View view)
    {
        Rect scrollView = new Rect();
        mGridView.getDrawingRect(scrollView);

        float top = view.getY();
        float bottom = view.getHeight() + top;

        return scrollView.top < top && scrollView.bottom > bottom;
    }

    /**
     * Removes the finished issue's GUID from the shared list, and reloads once the list is empty;
     * that reload also resets the selection through onIssuesLoaded.
     */
    private void onIssueDeleted(List identifiersForDeletedItems, CatalogEntry issue)
    {
        identifiersForDeletedItems.remove(issue.getGuid());

        if (identifiersForDeletedItems.isEmpty()) {
            mDownloadedIssuesLoader.refresh();
        }
    }

    /**
     * The position goes into the arguments rather than a field so it survives when the framework
     * recreates the fragment through the empty constructor.
     */
    @NonNull
    public static DownloadedIssuesFragment newInstance(int position)
    {
        DownloadedIssuesFragment fragment = new DownloadedIssuesFragment();

        // Pass the position as an argument.
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * In delete mode each click toggles the position in the selection and redraws; otherwise the
     * click goes to the activity callbacks.
     */
    private void onIssueClicked(final View view, CatalogEntry issue, int position)
    {
        if (mInDeleteMode) {
            if (mSelectedPositions.contains(position)) {
                mSelectedPositions.remove(position);
            } else {
                mSelectedPositions.add(position);
            }
            updateViews();
        } else {
            mCallbacks.onIssueSelected(issue, view, this.position);
        }
    }

    /**
     * Removes the listener that just fired and registers a new one through a zero-delay post, so
     * the re-registration happens after the current layout dispatch rather than during it.
     */
    private void restartLayoutListenerWithDelay(ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener)
    {
        mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                listenToLayoutGridViewChanges();
            }
        }, 0);
    }

    /**
     * The card gets bottom space for the toolbar only when there are items and the first and last
     * children are not both present and fully visible. Example: with topMargin 16 and toolbar
     * height 56, the bottom margin is 56 when the grid scrolls, and 16 when everything fits or the
     * adapter is empty.
     */
    private void updateCardViewForScrolling()
    {
        boolean displayToolbar = false;
        if (mIssuesAdapter.getItemCount() != 0) {
            View firstItem = mGridView.getChildAt(0);
            View lastItem = mGridView.getChildAt(mIssuesAdapter.getItemCount() - 1);

            displayToolbar = !(firstItem != null && lastItem != null
                    && itemViewIsFullyVisibleInGridView(firstItem) && itemViewIsFullyVisibleInGridView(lastItem));
        }

        FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) mCardView.getLayoutParams());
        int bottom = displayToolbar ? ((mDeleteItemsToolbar != null) ? mDeleteItemsToolbar.getHeight() : 0) : params.topMargin;
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottom);

        mCardView.setLayoutParams(params);
    }

    /**
     * Updates the toolbar from whether anything is selected, then rebinds every item so its
     * selection mark matches mSelectedPositions.
     */
    private void updateViews()
    {
        if (mDeleteItemsToolbar == null) {
            return; // since we haven't attached the toolbar yet
        }

        mDeleteItemsToolbar.update(!mSelectedPositions.isEmpty());

        mIssuesAdapter.notifyDataSetChanged();
    }

    /**
     * Scans only the attached children, skipping index 0 as the header, and returns the first
     * holder whose issue id equals the identifier, or null.
     */
    @Nullable
    @Override
    public IssueViewHolder getIssueViewHolder(@NonNull UUID identifier)
    {
        // skip the header by starting at 1
        for (int i = 1, amount = mGridView.getChildCount(); i < amount; ++i) {
            View view = mGridView.getChildAt(i);
            IssueViewHolder viewHolder = (IssueViewHolder) mGridView.getChildViewHolder(view);

            if (viewHolder != null && identifier.equals(viewHolder.getIssueId())) {
                return viewHolder;
            }
        }
        return null;
    }

    /**
     * Fails at once if the activity cannot receive issue selections, because onIssueClicked calls
     * mCallbacks without a null check.
     */
    @Override
    public void onAttach(Activity activity)
    {
        if (activity instanceof IssueCallbacks) {
            mCallbacks = (IssueCallbacks) activity;
        } else {
            throw new IllegalStateException(activity + " does not implement " + IssueCallbacks.class);
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Extract the position argument set on the fragment.
        Bundle args = getArguments();
        if (args != null) {
            position = args.getInt(KEY_POSITION);
        }

        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        mDownloadedIssuesLoader = new DownloadedIssuesLoader();
        mDownloadedIssuesLoader.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.m_fragment_downloaded_issues, container, false);

        View headerView = inflater.inflate(R.layout.m_recycler_grid_group_separator, container, false);
        TextView headerTextView = headerView.findViewById(R.id.m_group_separator_text);
        headerTextView.setText(mLocaleContext.getString(R.string.ui_tab_title_downloads));

        mIssuesAdapter = new DownloadedIssuesAdapter(getActivity(), headerView, (view, issue, position) -> {
            onIssueClicked(view, issue, position);
            return null;
        }, this);

        mGridView = v.findViewById(R.id.m_grid);
        mGridView.addItemDecoration(new SingleProductGridMarginDecoration(getActivity()));
        mGridView.setAdapter(mIssuesAdapter);
        mLayoutManager = new DynamicColumnsGridLayoutManager(getContext());
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                // Position 0 is the header and spans every column; each issue takes one. Example:
                // with 3 columns the header gets span 3 and each issue gets span 1.
                return position == 0 ? mLayoutManager.getSpanCount() : 1;
            }
        });
        mGridView.setLayoutManager(mLayoutManager);

        mEmptyText = v.findViewById(android.R.id.empty);
        mEmptyText.setText(mLocaleContext.getString(R.string.ui_my_library_empty_msg));

        // Registered before mCardView is assigned below; global layout callbacks only run on a
        // later layout pass, by which time the card is set.
        listenToLayoutGridViewChanges();

        mCardView = v.findViewById(R.id.m_card_view_wrapper);
        mDeleteItemsToolbar = new DeleteItemsToolbar(
                v.findViewById(R.id.m_delete_items_toolbar),
                v.findViewById(R.id.m_toolbar_delete_items_edit_inactive),
                v.findViewById(R.id.m_toolbar_delete_items_edit_active),
                mLocaleContext.getString(R.string.ui_delete_issues),
                this
        );

        mDownloadedIssuesLoader.refresh();

        return v;
    }

    @Override
    public void onDetach()
    {
        mCallbacks = null;
        super.onDetach();
    }

    /**
     * Called when the toolbar leaves delete mode; drops the selection and redraws so the selection
     * marks disappear.
     */
    @Override
    public void onDone()
    {
        mInDeleteMode = false;
        mSelectedPositions.clear();
        updateViews();
    }

    @Override
    public void onIssuesLoaded(IssueLoader loader, List<CatalogEntry> issues)
    {
        // Reset max column width:
        mLayoutManager.setMaxColumnWidth(ProductsFragment.calculateMaximumColumnWidth(getActivity(), issues));

        // Update adapter:
        mIssuesAdapter.setIssues(issues);
        // The selection indices are cleared here, since they referred to entries of the old list.
        mSelectedPositions.clear();
        mIssues = issues;
        updateViews();

        if (issues.isEmpty()) {
            mEmptyText.setVisibility(View.VISIBLE);
        } else {
            mEmptyText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemDeletionModeActivated()
    {
        mInDeleteMode = true;
        mSelectedPositions.clear();
    }

    /**
     * Undoes the receiver registration made in onResume; the two calls must stay paired.
     */
    @Override
    public void onPause()
    {
        mBroadcastManager.unregisterReceiver(mProgressChangeReceiver);
        mDownloadedIssuesLoader.pause();

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        mBroadcastManager.registerReceiver(mProgressChangeReceiver, ProgressChangeHandler.getProgressFilter());
        mDownloadedIssuesLoader.resume();
        mDownloadedIssuesLoader.refresh();
    }

    /**
     * Toggles between selecting all and selecting none: with nothing selected it adds every issue
     * index, otherwise it clears the selection. Example: an adapter count of 5, including the
     * header, gives indices 0 to 3.
     */
    @Override
    public void onSelectButton()
    {
        if (mSelectedPositions.isEmpty()) {
            int issueCount = mIssuesAdapter.getItemCount() - 1; // subtracting the header
            for (int i = 0; i < issueCount; i++) {
                mSelectedPositions.add(i);
            }
        } else {
            mSelectedPositions.clear();
        }
        updateViews();
    }

    /**
     * Hiding the fragment closes the toolbar; updateViews returns early while the toolbar does not
     * exist yet.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        if (!isVisibleToUser && mDeleteItemsToolbar != null) {
            mDeleteItemsToolbar.close();
        }
        updateViews();
    }

    private void listenToLayoutGridViewChanges()
    {
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                updateCardViewForScrolling();
                restartLayoutListenerWithDelay(this);
            }
        });
    }

    @Override
    public boolean isSelected(int position)
    {
        return mSelectedPositions.contains(position);
    }

    /**
     * Deletion finishes asynchronously, and the grid reloads only after the last cleanup callback.
     */
    @Override
    public void onDeleteButton()
    {
        deleteSelectedItems();
    }

    @Override
    public void resetScroll()
    {
        UIUtils.scrollRecyclerViewToTop(mGridView);
    }

    @Override
    public boolean viewContainsItems()
    {
        return mIssuesAdapter.getItemCount() != 0;
    }
}
