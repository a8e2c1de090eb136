package fi.selbenix.maggio.library.standalone.databinding;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.selbenix.maggio.library.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Inflates layouts from the aapt-built resources under the app's theme and finds the views their binding classes
 * bind, of the types the bindings declare. The binding classes and LibraryApplication are not in the build yet, so
 * each layout is inflated by id (the generated R has the first commit's ids) and a plain Application runs; once they
 * compile, inflate(R.layout.x) becomes XBinding.inflate(inflater).getRoot() and bound(...) the binding's fields.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BindingLayoutsTest {
    private LayoutInflater inflater;

    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.Theme_Maggio);
        inflater = controller.setup().get().getLayoutInflater();
    }

    private View inflate(int layout) {
        return inflater.inflate(layout, null, false);
    }

    private static void bound(View root, int id, Class<? extends View> type) {
        View view = root.findViewById(id);
        assertNotNull(root.getResources().getResourceName(id), view);
        assertTrue(view.getClass() + " is not a " + type, type.isInstance(view));
    }

    @Test
    public void launchLayoutHasProgressAndErrorViews() {
        View root = inflate(R.layout.m_activity_launch);
        assertTrue(root instanceof LinearLayout);
        bound(root, R.id.launch_activity_connection_error, TextView.class);
        bound(root, R.id.launch_activity_progress_bar, ProgressBar.class);
    }

    @Test
    public void libraryLayoutHasMaterialBottomBarUnderTheAppTheme() {
        View root = inflate(R.layout.m_activity_library);
        assertTrue(root instanceof CoordinatorLayout);
        bound(root, R.id.m_bottom_navigation_bar, BottomNavigationView.class);
        bound(root, R.id.m_library_content_view, FrameLayout.class);
        bound(root, R.id.m_library_fragment_container, FrameLayout.class);
        bound(root, R.id.m_remote_data_loading_indicator, SwipeRefreshLayout.class);
    }

    @Test
    public void loginLayoutHasFormFieldsAndProgress() {
        View root = inflate(R.layout.m_activity_login);
        assertTrue(root instanceof LinearLayout);
        for (int id : new int[] {R.id.m_email, R.id.m_password, R.id.m_field3, R.id.m_field4, R.id.m_field5,
                R.id.m_field6}) {
            bound(root, id, AppCompatEditText.class);
        }
        for (int id : new int[] {R.id.m_bottom_buttons, R.id.m_top_buttons, R.id.m_generic_information_container,
                R.id.m_login_progress}) {
            bound(root, id, LinearLayout.class);
        }
        for (int id : new int[] {R.id.m_generic_information, R.id.m_generic_information_title,
                R.id.m_login_progress_text, R.id.m_title}) {
            bound(root, id, TextView.class);
        }
        bound(root, R.id.m_login_buttons_padding_view, Space.class);
        bound(root, R.id.m_login_form, ScrollView.class);
    }
}
