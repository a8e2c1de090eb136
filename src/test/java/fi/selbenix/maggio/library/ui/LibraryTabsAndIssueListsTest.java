/*
 * Drives the library page adapter inside a small host activity. One test replaces the tab
 * configurations and checks which existing fragments keep, move or lose their position. The other
 * loads issues into a resumed springboard page and checks its grid rows, clicks and grouped
 * sections. The set-up installs six tabs, and every test assumes that order: springboard, A, B, C,
 * downloads, web.
 */
package fi.selbenix.maggio.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import fi.selbenix.common.IntSize;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.editorialpicks.EditorialPick;
import fi.selbenix.maggio.library.loader.MultiProductLoader;
import fi.selbenix.maggio.library.model.SpecialTabConfig;
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration;
import fi.selbenix.maggio.library.model.SpringboardConfig;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.standalone.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The library pager's tabs: a page stays only while its tab configuration still describes it
 * (special tabs follow their identifier); the springboard page lists each of its tabs' newest issue
 * in the springboard's tab order and opens the tab an issue belongs to.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTabsAndIssueListsTest {
    /**
     * Activity with one empty FrameLayout as the fragment container. It records the tab
     * identifiers the springboard reports as selected, so the click assertions can read them.
     */
    public static class Host extends FragmentActivity implements SpringboardCallbacks {
        final List<String> openedTabs = new ArrayList<>();
        /**
         * The id is generated per instance, and page() adds fragments to this container through
         * it.
         */
        final int container = View.generateViewId();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that views built afterwards resolve the
            // app's theme attributes.
            setTheme(fi.selbenix.maggio.library.R.style.Theme_Maggio);
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            root.setId(container);
            setContentView(root);
        }

        @Override public void onSpringboardIssueSelected(String tabIdentifier) { openedTabs.add(tabIdentifier); }
        @Override public void onSpringboardEditorialPickSelected(EditorialPick pick) { }
    }

    /**
     * One special tab config is shared by all three special slots; none of them has a title.
     */
    private static final SpecialTabConfig NO_TITLE = new SpecialTabConfig(null, 2);
    private Host host;
    private LibraryPageAdapter pages;

    /**
     * Builds a tab with the given identifier and content URL. With no product tags, the field is
     * null rather than an empty array.
     */
    private static TabConfiguration tab(String identifier, String url, String... productTags) {
        TabConfiguration tab = new TabConfiguration();
        tab.setIdentifier(identifier);
        tab.contentUrl = url;
        tab.productTags = productTags.length == 0 ? null : productTags;
        return tab;
    }

    /**
     * The springboard tab always has the identifier "board" and no URL. It lists the given tab
     * identifiers in the order it shows them.
     */
    private static TabConfiguration springboard(String... tabIdentifiers) {
        TabConfiguration tab = tab("board", null);
        tab.springboardConfig = new SpringboardConfig(Arrays.asList(tabIdentifiers), "title", null, null, null, "none", null);
        return tab;
    }

    private void setTabs(TabConfiguration... tabs) {
        pages.setTabConfigurations(tabs, new SpecialTabsConfiguration(NO_TITLE, NO_TITLE, NO_TITLE));
    }

    /**
     * Only the guid, the product tag (passed in three places) and the display name vary; the cover
     * size is fixed at 600x800.
     */
    private static CatalogEntry issue(String guid, String productTag, String name) throws Exception {
        return new CatalogEntryTestImpl(null, guid, null, null, null, productTag, productTag, null, null, null,
                null, productTag, name, null, null, new IntSize(600, 800), false);
    }

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so fragment transactions
        // can commit at once.
        host = Robolectric.buildActivity(Host.class).setup().get();
        // The locale context has to be configured first, because the adapter is built from it on
        // the next line.
        LocaleContextHolder.configure(host, null);
        pages = new LibraryPageAdapter(LocaleContextHolder.INSTANCE.getLocaleContext(), host.getSupportFragmentManager(),
                host, null, firstScrolledTo -> { }, null, "group", false);
        // Positions 0 to 5: board, A (tags a1 and a2), B, C, downloads, web.
        setTabs(springboard("A", "B", "C"), tab("A", null, "a1", "a2"), tab("B", null, "b"), tab("C", null, "c"),
                tab(SpecialTabsConfiguration.DOWNLOADS, null), tab("web", "http://127.0.0.1/front"));
    }

    /** Creates the page the pager would show at {@code position}. */
    private Fragment page(int position, Lifecycle.State state) {
        Fragment fragment = pages.getItem(position);
        host.getSupportFragmentManager().beginTransaction().add(host.container, fragment)
                .setMaxLifecycle(fragment, state).commitNow();
        return fragment;
    }

    @Test
    public void pagesStayOnlyWhileTheirTabStillMatches() {
        Fragment board = page(0, Lifecycle.State.CREATED);
        // This fragment is never added to the manager; only its position is queried.
        Fragment downloads = pages.getItem(4);
        Fragment web = page(5, Lifecycle.State.CREATED);

        // The springboard now lists only A and C, so its configuration no longer matches and it
        // loses its page. Downloads moves from 4 to 1 because special tabs are matched by
        // identifier. Web keeps identifier, URL and index 5.
        setTabs(springboard("A", "C"), tab(SpecialTabsConfiguration.DOWNLOADS, null), tab("A", null, "a1", "a2"),
                tab("B", null, "b"), tab("C", null, "c"), tab("web", "http://127.0.0.1/front"));
        assertEquals(PagerAdapter.POSITION_NONE, pages.getItemPosition(board));
        assertEquals(1, pages.getItemPosition(downloads));
        assertEquals(5, pages.getItemPosition(web));

        // fewer tabs than the page's position, and a special tab that is gone
        setTabs(tab("web", "http://127.0.0.1/front"));
        assertEquals(PagerAdapter.POSITION_NONE, pages.getItemPosition(web));
        assertEquals(PagerAdapter.POSITION_NONE, pages.getItemPosition(downloads));
    }

    @Test
    public void springboardListsEachTabsNewestIssueInTabOrder() throws Exception {
        SpringboardFragment board = (SpringboardFragment) page(0, Lifecycle.State.RESUMED);
        // newest first, as the loader hands them over; tab B has no issue
        board.onIssuesLoaded(new MultiProductLoader(new String[0], null), Arrays.asList(
                issue("33333333-3333-3333-3333-333333333333", "c", "C new"),
                issue("22222222-2222-2222-2222-222222222222", "a2", "A new"),
                issue("44444444-4444-4444-4444-444444444444", "c", "C old"),
                issue("11111111-1111-1111-1111-111111111111", "a1", "A old")));
        // Running the main looper lets the posted adapter update and layout happen before the grid
        // is read.
        ShadowLooper.idleMainLooper();

        RecyclerView grid = board.requireView().findViewById(R.id.m_springboard_grid);
        assertEquals(2, grid.getAdapter().getItemCount());
        RecyclerView.ViewHolder first = grid.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder second = grid.findViewHolderForAdapterPosition(1);
        assertNotNull(second);
        assertEquals("A new", ((TextView) first.itemView.findViewById(R.id.m_name)).getText().toString());
        assertEquals("C new", ((TextView) second.itemView.findViewById(R.id.m_name)).getText().toString());

        // The second row is C's issue, so the host records tab C.
        second.itemView.performClick();
        assertEquals(Arrays.asList("C"), host.openedTabs);

        // grouped by access, each group gets a header row before its issues
        SpringboardAdapter adapter = (SpringboardAdapter) grid.getAdapter();
        // Each group adds a header row before its issues: Yours header, A new, Others header, C
        // new, which makes four rows.
        adapter.setIssuesSections(new CatalogEntryGroup("Yours", Arrays.asList(issue("22222222-2222-2222-2222-222222222222", "a2", "A new"))),
                new CatalogEntryGroup("Others", Arrays.asList(issue("33333333-3333-3333-3333-333333333333", "c", "C new"))));
        ShadowLooper.idleMainLooper();
        assertEquals(4, adapter.getItemCount());
        assertEquals("Others", ((TextView) grid.findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.m_group_separator_text)).getText().toString());
        assertEquals("C new", ((TextView) grid.findViewHolderForAdapterPosition(3).itemView
                .findViewById(R.id.m_name)).getText().toString());
    }
}
