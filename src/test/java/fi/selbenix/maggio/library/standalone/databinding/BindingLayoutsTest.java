/*
 * Sets up an AppCompatActivity with the app theme, takes its LayoutInflater, and calls each listed
 * binding's static inflate through reflection, followed by getRoot. A binding whose inflation
 * throws is reported as an AssertionError carrying the binding's name and the real cause. A second
 * test inflates one binding directly and checks that its fields are the very views findViewById
 * returns from its root.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Inflates the aapt-built layouts under the app's theme through their binding classes: a binding's bind() finds
 * every view it declares by its first-commit id and casts it to the declared type (the project's custom views
 * included), so a missing or mistyped view fails here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BindingLayoutsTest {
    /**
     * Only bindings listed here are checked, so a new layout's binding has to be added by hand.
     */
    private static final Class<?>[] BINDINGS = {
        BookmarkCellBinding.class, EditionsLatestEditionViewBinding.class, FragmentDownloadedEditionsBinding.class,
        FragmentEditionBookmarksBinding.class, FragmentEditionsSpringboardBinding.class, MActivityDetailsBinding.class,
        MActivityLaunchBinding.class, MActivityLegalInformationBinding.class, MActivityLibraryBinding.class,
        MActivityLoginBinding.class, MActivityWebLoginBinding.class, MArticlesTopBarContentBinding.class,
        MButtonsTabbarContentBinding.class, MCloseableWebviewWithToolbarBinding.class,
        MCustomActivityLaunchBinding.class, MDeleteItemsToolbarBinding.class, MEditionsSectionHeaderBinding.class,
        MEditorialPickBinding.class, MFragmentBookmarksBinding.class, MFragmentBooksBinding.class,
        MFragmentDownloadedIssuesBinding.class, MFragmentEditionsProductBinding.class,
        MFragmentIssuesRecyclerGridBinding.class, MFragmentPushNotificationSettingsUiBinding.class,
        MFragmentSettingsPageBinding.class, MFragmentSpringboardTabsBinding.class, MIssueViewBinding.class,
        MLibrarySwiperBinding.class, MLibrarySwiperButtonsBinding.class, MLibrarySwiperCompactBinding.class,
        MLocalNewsToolbarBinding.class, MNewsArticleReaderBinding.class, MNewsSectionFragmentBinding.class,
        MNewsSwiperBinding.class, MPaywallMeterStripBinding.class, MPhotoGalleryBinding.class,
        MPhotoGalleryItemBinding.class, MPushNotificationTopicSettingBinding.class,
        MRecyclerGridGroupSeparatorBinding.class, MRecyclerGridItemIssueBinding.class,
        MRecyclerGridSpringboardItemIssueBinding.class, MScrollIndicatorViewBinding.class,
        MSpringboardGroupSeparatorBinding.class, MTabEntryBinding.class, MTocEntryBinding.class,
        MViewExtraSettingsCardBinding.class, NewsListProgressbarAndErrorBinding.class,
        SettingsItemAppVersionBinding.class, SettingsItemButtonBinding.class, SettingsItemToggleBinding.class,
        SpringboardEditorialProductsHeaderBinding.class,
    };

    private LayoutInflater inflater;

    @Before
    public void setUp() {
        // The theme is set before setup(), because setup creates the activity, and views inflated
        // later resolve their attributes against the theme set at that point.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.Theme_Maggio);
        inflater = controller.setup().get().getLayoutInflater();
    }

    /**
     * The three-argument inflate is tried first with a null parent and attachToParent false, so
     * the root is not attached to anything.
     */
    private Object inflate(Class<?> binding) throws Exception {
        try {
            try {
                // A NoSuchMethodException from the second getMethod is not caught and ends the
                // test as an error.
                return binding.getMethod("inflate", LayoutInflater.class, ViewGroup.class, boolean.class)
                        .invoke(null, inflater, null, false);
            } catch (NoSuchMethodException e) {
                // Merge-style layouts inflate straight into a parent.
                return binding.getMethod("inflate", LayoutInflater.class, ViewGroup.class)
                        .invoke(null, inflater, new FrameLayout(inflater.getContext()));
            }
        } catch (InvocationTargetException e) {
            // The reflection wrapper is replaced by its cause, such as a ClassCastException from a
            // mistyped view, and the binding's name is added to the message.
            throw new AssertionError(binding.getSimpleName() + ": " + e.getCause(), e.getCause());
        }
    }

    @Test
    public void everyBindingFindsItsViewsInItsLayout() throws Exception {
        for (Class<?> binding : BINDINGS) {
            Object inflated = inflate(binding);
            // getRoot is looked up by name, since the bindings share no common type here.
            Method getRoot = binding.getMethod("getRoot");
            assertNotNull(binding.getSimpleName(), getRoot.invoke(inflated));
        }
    }

    @Test
    public void librarySwiperBindsTheTabStripAndPagerOfTheLayout() throws Exception {
        // The one-argument inflate is called directly here, without reflection.
        MLibrarySwiperBinding binding = MLibrarySwiperBinding.inflate(inflater);
        View tabs = binding.getRoot().findViewById(R.id.m_sliding_tabs);
        assertTrue(tabs instanceof SlidingTabLayout);
        // assertEquals compares with equals, which for views is identity, so the binding field
        // must be the same view found by id.
        assertEquals(tabs, binding.mSlidingTabs);
        assertEquals(binding.getRoot().findViewById(R.id.m_viewpager), binding.mViewpager);
    }
}
