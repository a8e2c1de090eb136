package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import fi.selbenix.common.StorageOption;
import fi.selbenix.editions.internal.util.DataStorage;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.login.ui.WebViewActivity;
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.LaunchActivity;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.stubserver.LocalServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Account and settings as a new user meets them, with the privacy overlay (the consent prompt at
 * launch): consent accepted on the prompt; a web sign-in (a wrong password on the page first); a
 * registration (a too-short password refused first) that signs the new user in; that account
 * deleted on the stand-in's page (a wrong password first), the app ending signed out when the user
 * comes back to it; consent declined from Settings; offline download and the storage location on
 * the SD card the host offers chosen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountSettingsJobTest {
    /**
     * Base URL of the local server, shared by every test in the class.
     */
    private static String server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The app uses this base URL too; the delete page asserted below begins with it.
        server = LocalServer.start("privacy.json").getBaseUrl();
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void registerWebSignInDeleteAccountConsentAndSettings() throws Exception {
        // The device has a mounted SD card.
        Application app = RuntimeEnvironment.getApplication();
        File card = app.getExternalFilesDir(null);
        // A removable, mounted external files dir is what Settings offers as the SD card later on.
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);

        AppLaunch launch = new AppLaunch();
        // run returns null when the launch fails, and errorCode then tells why.
        LibraryActivity library = launch.run();
        assertNotNull("no library screen, error " + launch.errorCode, library);
        View decor = library.getWindow().getDecorView();

        // The privacy prompt shows at launch; the page accepts.
        AppLaunch.loopUntil(() -> consentPage(library) != null);
        launch.save(library, "account-1-privacy-prompt");
        WebView prompt = consentPage(library);
        assertTrue(shadowOf(prompt).getLastLoadedUrl(), shadowOf(prompt).getLastLoadedUrl().endsWith("/privacy.html"));
        // The keys accepted here come back joined by commas as the consent field of later
        // analytics events.
        choose(prompt, "{\"consent\": {\"iabTcString\": \"\", \"iabUsString\": \"1YNN\", \"keys\": [\"richie\", \"analytics\"]}}");
        AppLaunch.loopUntil(() -> consentPage(library) == null);
        assertEquals(List.of("richie", "analytics"), AppLaunch.privacyConsent().getAcceptedKeys());
        assertEquals("1YNN", AppLaunch.richieAds().getUsPrivacyConsentString());

        // Web sign-in: the page refuses a wrong password, then hands the app its login link.
        decor.findViewById(R.id.m_bottom_navigation_bar).findViewById(3).performClick();
        AppLaunch.loopUntil(() -> control(decor, "Sign in") != null);
        LoginActivity login = openLogin(library);
        control(login.getWindow().getDecorView(), "Sign in on the web").performClick();
        // The same request intent is handed to receiveResult later so that the result matches the
        // request.
        Intent webRequest = shadowOf(login).getNextStartedActivityForResult().intent;
        // Robolectric does not start requested activities, so the web view screen is built from a
        // copy of the request.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent(webRequest)).setup().get();
        WebView page = web.findViewById(R.id.login_web_view);
        String pageUrl = shadowOf(page).getLastLoadedUrl();
        // A plain GET shows the form; the POSTs after it send the form data the page would.
        assertTrue(browse(pageUrl, null).contains("name=\"password\""));
        assertTrue(browse(pageUrl, "username=reader%40example.com&password=wrong").contains("Wrong user or password."));
        String link = browse(pageUrl, "username=reader%40example.com&password=daily-reader-1");
        // The right password is answered with a redirect to the app's login link, which browse
        // returns because it does not follow redirects.
        assertTrue(link, link.startsWith("maggiologin://login?"));
        // Passing the link to the web view client stands for the page load, after which the
        // activity finishes with the login result.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
        assertTrue(web.isFinishing());
        shadowOf(login).receiveResult(webRequest, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        finishSignIn(library, login);
        AppLaunch.loopUntil(() -> AppLaunch.find(decor, "reader@example.com") != null);
        // The daily's holder gets the entitlements alerts of its product, in turn: OK to each.
        for (String title : List.of("New in your Daily: the weekend crossword", "Your Daily now downloads overnight on Wi-Fi")) {
            // Matching on the title, not just any shown dialog, skips the previous alert while it
            // is still the latest dialog.
            AppLaunch.loopUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && AppLaunch.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(title));
            View alert = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertTrue(AppLaunch.texts(alert).toString(), AppLaunch.texts(alert).contains(title));
            AppLaunch.tap(AppLaunch.find(alert, "OK"));
        }
        launch.save(library, "account-2-web-signed-in");
        assertEquals("richie,analytics", analyticsEvents("Settings: login").get(0).get("consent").getAsString());
        // Its user name lets Delete account open the account's page.
        control(decor, "Delete account").performClick();
        // browserUrl consumes the next started activity, so each call must match the order in
        // which the app launches them.
        String readerPage = browserUrl(library);
        assertTrue(browse(readerPage, null).contains("Delete the account reader@example.com?"));
        control(decor, "Sign out").performClick();
        AppLaunch.loopUntil(() -> control(decor, "Sign in") != null);
        // Consumed here so that openLogin below reads its own intent, not this one.
        shadowOf(library).getNextStartedActivity(); // the account's logout page

        // Registration: a too-short password is refused, then the new account is signed in.
        login = openLogin(library);
        View form = login.getWindow().getDecorView();
        control(form, "Register").performClick();
        // "short" has five characters, one fewer than the six required.
        AppLaunch.submitLogin(login, "new@example.com", "short");
        AppLaunch.loopUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog refused = ShadowDialog.getLatestDialog();
        save(refused, "account-3-password-too-short");
        assertTrue(AppLaunch.texts(refused.getWindow().getDecorView())
                .contains("Username and a password of six characters or more are needed."));
        // Dismissed before the second submit so that later dialog waits do not find it.
        refused.dismiss();
        AppLaunch.submitLogin(login, "new@example.com", "new-reader-1");
        finishSignIn(library, login);
        AppLaunch.loopUntil(() -> AppLaunch.find(decor, "new@example.com") != null);
        launch.save(library, "account-4-registered");
        assertNotNull(control(decor, "Sign out"));
        AppLaunch.loopUntil(() -> analyticsEvents("Sign in successful").size() == 1);
        assertEquals(1, analyticsEvents("Sign in successful").size());

        // Delete account: the page wants the password (a wrong one first), then removes the account.
        control(decor, "Delete account").performClick();
        String deletePage = browserUrl(library);
        assertEquals(server + "/account/v1/delete?user="
                + Base64.getUrlEncoder().encodeToString("new@example.com".getBytes(StandardCharsets.UTF_8)), deletePage);
        // The page carries the user in a hidden field, which the form must post back.
        String hidden = value(browse(deletePage, null), "user");
        assertEquals("new@example.com", hidden);
        // Form-encoded as a browser would send it, so @ becomes %40.
        String user = "user=" + URLEncoder.encode(hidden, StandardCharsets.UTF_8);
        assertTrue(browse(deletePage, user + "&password=wrong").contains("Wrong user or password."));
        assertTrue(browse(deletePage, user + "&password=new-reader-1").contains("The account was deleted."));
        // The server now refuses the deleted user's HTTP Basic credentials with 401.
        assertEquals(401, status("/dist/authenticate", "new@example.com:new-reader-1"));
        // Back in the app, its entitlements refresh finds the account gone and it signs out.
        launch.libraryController.pause().stop();
        long away = System.currentTimeMillis() + 1500;
        AppLaunch.loopUntil(() -> System.currentTimeMillis() > away);
        launch.libraryController.restart().resume();
        AppLaunch.loopUntil(() -> control(decor, "Sign in") != null);
        launch.save(library, "account-5-deleted-signed-out");
        assertNull(AppLaunch.find(decor, "new@example.com"));
        assertNull(UserProfile.newInstance(app).getUserName());

        // Settings reopens the consent page, which now declines.
        scrollTo(decor, "Change privacy choices").performClick();
        AppLaunch.loopUntil(() -> consentPage(library) != null);
        launch.save(library, "account-6-privacy-choices");
        // Reopened from Settings, the page URL carries #has-consent, which the launch prompt's URL
        // did not.
        assertTrue(shadowOf(consentPage(library)).getLastLoadedUrl().endsWith("/privacy.html#has-consent"));
        choose(consentPage(library), "{\"consent\": {\"iabTcString\": \"\", \"iabUsString\": \"1YYN\", \"keys\": []}}");
        AppLaunch.loopUntil(() -> consentPage(library) == null);
        assertEquals(List.of(), AppLaunch.privacyConsent().getAcceptedKeys());
        assertEquals("1YYN", AppLaunch.richieAds().getUsPrivacyConsentString());

        // Offline download: Always is stored (and analytics hear of it with the declined consent).
        scrollTo(decor, "Always").performClick();
        UserProfile profile = UserProfile.newInstance(app);
        assertEquals(NewsOfflineDownloadMode.ALWAYS, profile.newsOfflineDownloadMode());
        AppLaunch.loopUntil(() -> !analyticsEvents("Settings: offline download setting changed").isEmpty());
        Map<String, JsonElement> changed = analyticsEvents("Settings: offline download setting changed").get(0);
        assertEquals("always", changed.get("setting").getAsString());
        assertEquals("", changed.get("consent").getAsString());

        // Storage location: the SD card is offered with the free space of each in gigabytes; choosing
        // it stores it and restarts the app.
        View sdCard = scrollTo(decor, "SD card");
        launch.save(library, "account-7-storage-row");
        // Both amounts accept any digits and dots, so the test does not depend on the host's
        // actual free space.
        assertTrue(AppLaunch.texts(decor).stream().anyMatch(t -> t.matches("Device: [0-9.]+ GB free\\. SD card: [0-9.]+ GB free\\.")));
        sdCard.performClick();
        AppLaunch.loopUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog move = (AlertDialog) ShadowDialog.getLatestDialog();
        save(move, "account-8-storage");
        assertTrue(AppLaunch.texts(move.getWindow().getDecorView()).contains("Change"));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Only exit is refused; the empty checkPermission overrides let everything else through
        // while this manager is installed.
        SecurityManager exitTrap = new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        // The app ends its process for the restart; the host keeps its own JVM.
        System.setSecurityManager(exitTrap);
        boolean exited = false;
        try {
            // The app's exit shows up as checkExit's SecurityException; if it never comes, the
            // loop waits for the restart alarm and exited stays false.
            move.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppLaunch.loopUntil(() -> alarms.peekNextScheduledAlarm() != null);
        } catch (SecurityException e) {
            exited = true;
        } finally {
            // Removed in finally so that a failure here does not leave exit blocked for the rest
            // of the run.
            System.setSecurityManager(null);
        }
        assertTrue(exited);
        assertEquals(StorageOption.EXTERNAL, profile.storageLocation());
        // The restart is an alarm scheduled before exit, whose pending intent opens
        // LaunchActivity.
        Intent restart = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), restart.getComponent().getClassName());
        // With EXTERNAL stored, issue downloads go under the card's directory.
        assertTrue(DataStorage.issueDownloadDir(app, profile.storageLocation(), "x").getPath().startsWith(card.getPath()));
    }

    private static void save(Dialog dialog, String name) throws Exception {
        View view = dialog.getWindow().getDecorView();
        // The view needs a laid-out size before it can be saved as an image.
        AppLaunch.loopUntil(() -> view.getWidth() > 0);
        AppLaunch.saveView(view, name);
    }

    /** The web view of the shown consent page, or null. */
    private static WebView consentPage(LibraryActivity library) {
        Fragment fragment = library.getSupportFragmentManager().findFragmentByTag("privacy consent");
        return fragment == null || fragment.getView() == null ? null : AppLaunch.firstWebView(fragment.getView());
    }

    /** The page's button: its consent message and its close, through the app's bridge. */
    private static void choose(WebView page, String consent) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("RichieAndroidJSI");
        java.lang.reflect.Method message = bridge.getClass().getMethod("messageReceived", String.class, String.class, String.class);
        // The bridge's class may not be public, so the method is made accessible before it is
        // invoked.
        message.setAccessible(true);
        String url = shadowOf(page).getLastLoadedUrl();
        // Consent is set before close so that the choice is stored before the page goes away.
        message.invoke(bridge, "richie.setConsent", consent, url);
        message.invoke(bridge, "mraid.close", "", url);
    }

    private static LoginActivity openLogin(LibraryActivity library) throws InterruptedException {
        control(library.getWindow().getDecorView(), "Sign in").performClick();
        // getNextStartedActivity consumes the intent; one left over from an earlier step would
        // fail this class check.
        Intent request = shadowOf(library).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, request).setup().get();
    }

    /** The login screen closes with OK once the sign-in is through, and the library takes its result. */
    private static void finishSignIn(LibraryActivity library, LoginActivity login) throws InterruptedException {
        AppLaunch.loopUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The library receives the login's own intent as the request, as if the system delivered
        // the result.
        shadowOf(library).receiveResult(login.getIntent(), Activity.RESULT_OK, shadowOf(login).getResultIntent());
        endFinished();
    }

    /** The system ends the finished activities: pauses, stops and destroys them. */
    private static void endFinished() {
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        // Stages are visited from RESUMED down, and each finishing activity gets only the
        // callbacks it still needs: pause if resumed, stop unless stopped, then destroy.
        for (Stage stage : List.of(Stage.RESUMED, Stage.PAUSED, Stage.STARTED, Stage.STOPPED)) {
            // Copied because the callbacks move activities between stages during the loop.
            for (Activity activity : new ArrayList<>(monitor.getActivitiesInStage(stage))) {
                if (activity.isFinishing()) {
                    if (stage == Stage.RESUMED) {
                        host.callActivityOnPause(activity);
                    }
                    if (stage != Stage.STOPPED) {
                        host.callActivityOnStop(activity);
                    }
                    host.callActivityOnDestroy(activity);
                }
            }
        }
    }

    /** The page the app handed the browser (a Custom Tab). */
    private static String browserUrl(LibraryActivity library) {
        Intent view = shadowOf(library).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // URL parsing drops the newline the unwrapped Base64 leaves at the end.
        return view.getDataString().replace("\n", "");
    }

    /** The settings row holding the text, scrolled into view. */
    private static View scrollTo(View decor, String text) throws InterruptedException {
        RecyclerView list = decor.findViewById(R.id.settings_recycler_view);
        // control finds only shown views, so the list is scrolled one position at a time until the
        // row is laid out on screen.
        for (int i = 0; i < list.getAdapter().getItemCount() && control(decor, text) == null; i++) {
            list.scrollToPosition(i);
            // Waits for the scroll's layout pass before searching again.
            AppLaunch.loopUntil(() -> !list.isLayoutRequested());
        }
        return control(decor, text);
    }

    /** What the browser does with the page: a GET, or a POST of the form; the body, or the redirect's target. */
    private static String browse(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed so that a redirect's target, such as the app's login link, is
        // returned instead of fetched.
        connection.setInstanceFollowRedirects(false);
        if (form != null) {
            // setDoOutput turns the request into a POST; the body is sent when getResponseCode is
            // asked for.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        if (connection.getHeaderField("Location") != null) {
            return connection.getHeaderField("Location");
        }
        // For status 400 and above the body is on the error stream, and getInputStream would
        // throw.
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int status(String path, String credentials) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        // HTTP Basic: Base64 of user:password.
        connection.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        return connection.getResponseCode();
    }

    private static String value(String html, String name) {
        // Matches only name immediately followed by value with a single space, as the served form
        // writes them.
        Matcher field = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(html);
        assertTrue(html, field.find());
        return field.group(1);
    }

    /** The events of the name the stand-in's analytics collector received. */
    private static List<Map<String, JsonElement>> analyticsEvents(String name) {
        List<Map<String, JsonElement>> events = new ArrayList<>();
        String received;
        try {
            // The collector returns every event received so far as one JSON array, so counts
            // include all earlier steps of the test.
            received = browse(server + "/analytics/v1/events", null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JsonElement event : JsonParser.parseString(received).getAsJsonArray()) {
            if (event.getAsJsonObject().get("event").getAsString().equals(name)) {
                events.add(event.getAsJsonObject().asMap());
            }
        }
        return events;
    }

    /** The shown control (a button, a toggle's choice) labelled text, or null. */
    private static View control(View view, String text) {
        // Only shown, clickable TextViews match, so hidden copies and plain labels with the same
        // text are skipped; the first match in depth-first child order wins.
        if (view instanceof TextView && view.isShown() && view.isClickable() && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = control(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
