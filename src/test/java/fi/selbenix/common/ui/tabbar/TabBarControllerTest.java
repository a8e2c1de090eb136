/*
 * Drives a TabBarController wired to a real BottomNavigationView and a FrameLayout container in a
 * Robolectric AppCompatActivity, with two tabs whose fragments record their visibility changes.
 * Selecting tab 11 and then tab 10 from the bar checks several things. The first fragment must be
 * hidden rather than replaced, and the second added under the tag "tab_bar_controller_tab_" plus
 * its id. Each fragment must hear true and false in order, and the listener must see every
 * selection, the initial one included. The main looper is idled after each step so that posted
 * fragment work has run before the asserts.
 */
package fi.selbenix.common.ui.tabbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.selbenix.maggio.library.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The bottom bar gets one item per tab; selecting an item shows that tab's fragment, hides the
 * previous one (kept for the next visit) and tells both fragments and the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class TabBarControllerTest {
    /**
     * Keeps every onTabVisibilityChanged argument in call order, so the whole sequence can be
     * compared with a list such as [true, false].
     */
    public static class TabFragment extends Fragment implements TabVisibility {
        final List<Boolean> visibility = new ArrayList<>();

        @Override
        public void onTabVisibilityChanged(boolean isVisible) {
            visibility.add(isVisible);
        }
    }

    private static ITab tab(int id, String title) {
        return new ITab() {
            @Override public LocalInfo getLocalInfo() { return new LocalInfo(title, new ColorDrawable()); }
            @Override public int getId() { return id; }
            @Override public IdentifierInfo getIdentifierInfo() { return null; }
            // Each call builds a new TabFragment, so the later assertSame on the news fragment
            // shows the controller reused the hidden one instead of asking for another.
            @Override public Fragment fragment() { return new TabFragment(); }
        };
    }

    @Test
    public void selectingItemsSwitchesFragments() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();
        // The theme is set before the bar is constructed, since a view reads its theme attributes
        // when it is created.
        activity.setTheme(R.style.Theme_Maggio);
        LinearLayout root = new LinearLayout(activity);
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        BottomNavigationView bar = new BottomNavigationView(activity);
        root.addView(container);
        root.addView(bar);
        activity.setContentView(root);
        List<ITab> tabs = Arrays.asList(tab(10, "News"), tab(11, "Issues"));
        List<Integer> selected = new ArrayList<>();

        // Passing tabs.get(0) as the initial tab makes News show at once and reach the listener,
        // which is why selected begins with 10.
        new TabBarController(activity, activity.getSupportFragmentManager(), bar, null, container.getId(), tabs, tabs.get(0),
                (Activity a, ITab t) -> selected.add(t.getId()), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Issues", bar.getMenu().findItem(11).getTitle().toString());
        TabFragment news = (TabFragment) activity.getSupportFragmentManager().findFragmentById(container.getId());

        bar.setSelectedItemId(11);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(news.isHidden());
        assertEquals(Arrays.asList(true, false), news.visibility);
        TabFragment issues = (TabFragment) activity.getSupportFragmentManager().findFragmentByTag("tab_bar_controller_tab_11");
        assertEquals(Arrays.asList(true), issues.visibility);

        bar.setSelectedItemId(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(news, activity.getSupportFragmentManager().findFragmentByTag("tab_bar_controller_tab_10"));
        assertFalse(news.isHidden());
        // 10, 11, 10: the initial tab, then each of the two selections made on the bar.
        assertEquals(Arrays.asList(10, 11, 10), selected);
    }
}
