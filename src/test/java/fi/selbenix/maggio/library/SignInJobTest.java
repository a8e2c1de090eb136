/*
 * Drives sign-in, sign-out and the legal screen end to end under Robolectric, against a local stub
 * server that starts once for the class and stops after it. The single test launches the app
 * through AppLaunch, then builds each activity the library starts from the queued intent and hands
 * any result back through the library's shadow, since Robolectric does not route results between
 * separately built activities. Steps depend on order: each getNextStartedActivity call takes the
 * oldest queued intent. The entitlements checks read the process-wide holder, so they see whatever
 * the last sign-in or sign-out left there.
 */
package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.editions.internal.entitlements.DistEntitlementsProvider;
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder;
import fi.selbenix.editions.internal.entitlements.IssueAccess;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.login.ui.WebViewActivity;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.LegalInformationActivity;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.stubserver.LocalServer;

import java.util.List;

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
 * then Sign out (the account's logout page opens, the entitlements go), a sign-in with a password
 * whose credentials hold a '/' in Base64, and the legal information from the version row.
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
        // The error code names why the launch produced no library screen.
        assertNotNull("no library screen, error " + launch.errorCode, library);
        View decor = library.getWindow().getDecorView();
        // Id 3 of the bottom navigation bar is the Settings tab used throughout this test.
        decor.findViewById(R.id.m_bottom_navigation_bar).findViewById(3).performClick();
        // The tab fills in asynchronously, so the button is polled for rather than read at once.
        AppLaunch.loopUntil(() -> AppLaunch.visibleButton(decor, "Sign in") != null);
        launch.save(library, "signin-1-settings");
        // The tab shows no Close toolbar, and the button's label is drawn in a colour of its own.
        assertEquals(View.GONE, decor.findViewById(R.id.settings_toolbar).getVisibility());
        int label = ((Button) AppLaunch.visibleButton(decor, "Sign in")).getCurrentTextColor();
        // Opaque and not white, so the label is visibly coloured rather than merely transparent or
        // default white.
        assertTrue(Color.alpha(label) == 255 && label != Color.WHITE);

        AppLaunch.visibleButton(decor, "Sign in").performClick();
        // Pops the first intent started since launch; it must be the login request, or the class
        // check fails.
        Intent request = shadowOf(library).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), request.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
        launch.save(login, "signin-2-login");

        AppLaunch.submitLogin(login, "reader@example.com", "wrong-password");
        // The error arrives after the server answers, so the test waits for any dialog to appear.
        AppLaunch.loopUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog error = ShadowDialog.getLatestDialog();
        assertNotNull("no error shown for a wrong password", error);
        AppLaunch.saveView(error.getWindow().getDecorView(), "signin-3-wrong-password");
        assertTrue(AppLaunch.texts(error.getWindow().getDecorView()).contains("Incorrect password."));
        error.dismiss();
        // A wrong password keeps the form open for a second try.
        assertFalse(login.isFinishing());

        AppLaunch.submitLogin(login, "reader@example.com", "daily-reader-1");
        AppLaunch.loopUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Delivers the login result as onActivityResult would, which makes the library pick up the
        // new session.
        shadowOf(library).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        AppLaunch.loopUntil(() -> AppLaunch.visibleButton(decor, "Sign out") != null);
        launch.save(library, "signin-4-signed-in");
        List<String> signedIn = AppLaunch.texts(decor);
        // The first three texts on screen, in order, are the user's email and the two account
        // buttons.
        assertEquals(List.of("reader@example.com", "Sign out", "Delete account"), signedIn.subList(0, 3));
        assertEquals(IssueAccess.HAS_ACCESS, entitlements().accessToProduct("daily"));
        assertEquals(IssueAccess.NO_ACCESS, entitlements().accessToProduct("weekly"));

        AppLaunch.visibleButton(decor, "Sign out").performClick();
        AppLaunch.loopUntil(() -> AppLaunch.visibleButton(decor, "Sign in") != null);
        launch.save(library, "signin-5-signed-out");
        assertNull(AppLaunch.visibleButton(decor, "Sign out"));
        // Sign-out started exactly one more activity after the login one: the account's logout
        // page.
        assertEquals(WebViewActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
        // Entitlements drop asynchronously after sign-out, hence the wait before asserting.
        AppLaunch.loopUntil(() -> entitlements().accessToProduct("daily") == IssueAccess.NO_ACCESS);
        assertEquals(IssueAccess.NO_ACCESS, entitlements().accessToProduct("daily"));

        // A password whose credentials read with a '/' in Base64 signs in too.
        AppLaunch.visibleButton(decor, "Sign in").performClick();
        // The sign-out already consumed its intent at the earlier check, so this one is the new
        // login request.
        Intent again = shadowOf(library).getNextStartedActivity();
        LoginActivity editorLogin = Robolectric.buildActivity(LoginActivity.class, again).setup().get();
        // This email and password pair produces the Base64 credentials with a '/' that the class
        // comment describes.
        AppLaunch.submitLogin(editorLogin, "editor@example.com", "news?desk");
        AppLaunch.loopUntil(editorLogin::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editorLogin).getResultCode());
        shadowOf(library).receiveResult(again, shadowOf(editorLogin).getResultCode(), shadowOf(editorLogin).getResultIntent());
        AppLaunch.loopUntil(() -> AppLaunch.visibleButton(decor, "Sign out") != null);
        // The signed-in email is the first text, showing the second user replaced the first.
        assertEquals("editor@example.com", AppLaunch.texts(decor).get(0));

        // The version row at the end of the settings opens the legal information.
        RecyclerView list = decor.findViewById(R.id.settings_recycler_view);
        // RecyclerView only inflates rows near the viewport, so the version row exists as a view
        // only after scrolling to the last item.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppLaunch.loopUntil(() -> decor.findViewById(R.id.app_version_text_view) != null);
        decor.findViewById(R.id.app_version_text_view).performClick();
        Intent legalRequest = shadowOf(library).getNextStartedActivity();
        LegalInformationActivity legal = Robolectric.buildActivity(LegalInformationActivity.class, legalRequest).setup().get();
        launch.save(legal, "signin-6-legal");
        assertTrue(AppLaunch.texts(legal.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("Open source software")));
    }

    /**
     * Reads the shared entitlements provider, so repeated calls see updates made after sign-in and
     * sign-out.
     */
    private static DistEntitlementsProvider entitlements() {
        return DistEntitlementsProviderHolder.INSTANCE.getDistEntitlementsProvider();
    }
}
