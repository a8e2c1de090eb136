package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder;
import fi.selbenix.editions.internal.entitlements.IssueAccess;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.stubserver.LocalServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sign-in as a user does it: the Settings tab, its Sign in button, the login form with a wrong and
 * then the right password, the settings showing the signed-in user with the daily product held,
 * then Sign out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void signInShowsTheUserAndLoadsTheEntitlementsThenSignOut() throws Exception {
        AppLaunch launch = new AppLaunch();
        LibraryActivity library = launch.run();
        assertNotNull("no library screen, error " + launch.errorCode, library);
        View decor = library.getWindow().getDecorView();
        decor.findViewById(R.id.m_bottom_navigation_bar).findViewById(3).performClick();
        AppLaunch.loopUntil(() -> button(decor, "Sign in") != null);
        launch.save(library, "signin-1-settings");
        System.out.println("SETTINGS: " + AppLaunch.texts(decor));

        button(decor, "Sign in").performClick();
        Intent request = shadowOf(library).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), request.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
        launch.save(login, "signin-2-login");
        System.out.println("LOGIN: " + AppLaunch.texts(login.getWindow().getDecorView()));

        submit(login, "reader@example.com", "wrong-password");
        AppLaunch.loopUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no error shown for a wrong password", error);
        saveView(error.getWindow().getDecorView(), "signin-3-wrong-password");
        System.out.println("ERROR: " + AppLaunch.texts(error.getWindow().getDecorView()));
        error.dismiss();

        submit(login, "reader@example.com", "daily-reader-1");
        AppLaunch.loopUntil(login::isFinishing);
        assertTrue("login did not finish", login.isFinishing());
        shadowOf(library).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        AppLaunch.loopUntil(() -> button(decor, "Sign out") != null);
        launch.save(library, "signin-4-signed-in");
        System.out.println("SIGNED IN: " + AppLaunch.texts(decor) + " publisher " + UserProfile.nonNullInstance(library).publisherDataStore.getPublisherData());
        assertEquals(IssueAccess.HAS_ACCESS,
                DistEntitlementsProviderHolder.INSTANCE.getDistEntitlementsProvider().accessToProduct("daily"));

        button(decor, "Sign out").performClick();
        AppLaunch.loopUntil(() -> button(decor, "Sign in") != null);
        launch.save(library, "signin-5-signed-out");
        System.out.println("SIGNED OUT: " + AppLaunch.texts(decor) + " next " + shadowOf(library).getNextStartedActivity()
                + " access " + DistEntitlementsProviderHolder.INSTANCE.getDistEntitlementsProvider().accessToProduct("daily"));
        shadowOf(library).clearNextStartedActivities();
        View version = decor.findViewById(R.id.app_version_text_view);
        androidx.recyclerview.widget.RecyclerView list = decor.findViewById(R.id.settings_recycler_view);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppLaunch.loopUntil(() -> decor.findViewById(R.id.app_version_text_view) != null);
        decor.findViewById(R.id.app_version_text_view).performClick();
        Intent legalIntent = shadowOf(library).getNextStartedActivity();
        System.out.println("LEGAL intent " + legalIntent);
        Activity legal = Robolectric.buildActivity(Class.forName(legalIntent.getComponent().getClassName()).asSubclass(Activity.class), legalIntent).setup().get();
        launch.save(legal, "signin-6-legal");
        System.out.println("LEGAL: " + AppLaunch.texts(legal.getWindow().getDecorView()).toString().substring(0, 300));
    }

    private static void submit(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.m_email)).setText(user);
        ((EditText) login.findViewById(R.id.m_password)).setText(password);
        ViewGroup buttons = login.findViewById(R.id.m_top_buttons);
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
    }

    private static void saveView(View view, String name) throws Exception {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(AppLaunch.SCREENS, name + ".png"))) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The shown button labelled text. */
    private static View button(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
