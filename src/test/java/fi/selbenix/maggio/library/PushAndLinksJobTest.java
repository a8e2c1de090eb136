package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.firebase.messaging.RemoteMessage;

import fi.selbenix.common.AlphaBuildSettings;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.editions.internal.entitlements.IssueAccess;
import fi.selbenix.maggio.library.notifications.RichiePushFirebaseMessagingService;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.LaunchActivity;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.view.SpreadView;
import fi.selbenix.stubserver.LocalServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Push notifications and links from the start: the host delivers a push message to the messaging
 * service and sends the notification's PendingIntent, or starts a VIEW intent resolved by the
 * manifest's filters; each lands on LaunchActivity, which hands on to the library. Sign-in links
 * (a rejected token, then the user's name and password), an issue and an article notification, an
 * article and an edition link, and a debug-mode link whose token is not properly signed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushAndLinksJobTest {
    /**
     * The reader's title is the issue title, two spaces, then the spread's first page over the
     * page count: ISSUE shows "1/3" for pages 1 and 2 and "3/3" for page 3.
     */
    private static final String ISSUE = "Daily, 3 May 2024";
    private static final String FREE_ISSUE = "Daily, 1 May 2024";

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    /**
     * Preferences, system services and started activities are all read from the test application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppLaunch launch;
    /**
     * The library on screen now; open() destroys it before building the next, so only one library
     * is alive at a time.
     */
    private ActivityController<LibraryActivity> shown;

    @Test
    public void notificationsAndLinksOpenWhatTheyName() throws Exception {
        launch = new AppLaunch();
        // A null library fails here with the start's error code in the message.
        assertNotNull("no library, error " + launch.errorCode, launch.run());

        // A sign-in link with a token the server rejects: the library opens signed out.
        LibraryActivity library = open(view("maggiologin://login?token=not-a-token"));
        // A rejected token leaves a toast and a signed-out user.
        assertEquals("Sign-in failed. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("Sign in", settingsButton(library));
        launch.save(library, "links-1-rejected-sign-in");
        assertFalse(UserProfile.newInstance(app).isAuthenticated());

        // A sign-in link with the user's name and password: signed in, the daily product held.
        library = open(view("maggiologin://login?username=reader%40example.com&password=daily-reader-1"));
        assertEquals("Sign out", settingsButton(library));
        launch.save(library, "links-2-signed-in");
        // Entitlements follow the sign-in later, so the check waits for HAS_ACCESS before
        // asserting it.
        AppLaunch.loopUntil(() -> Provider.getEntitlementsProvider().get().accessToProduct("daily") == IssueAccess.HAS_ACCESS);
        assertEquals(IssueAccess.HAS_ACCESS, Provider.getEntitlementsProvider().get().accessToProduct("daily"));

        // An issue notification: its tap downloads the issue and opens the reader at its page (the
        // second page shares the first spread).
        Bundle issue = new Bundle();
        // The posted notification is found by this body text, so each delivered message needs a
        // body that no earlier notification has.
        issue.putString("body", "May Day in the park, on page 2");
        issue.putString("issue-guid", "c457cce7-950a-4cb8-ab6b-be283dbc97f7");
        issue.putString("issue-page", "2");
        issue.putString("task_id", "task-issue");
        library = open(deliver(issue));
        // Page 2 lies on the first spread, so the title reads "1/2", not "2/2".
        IssueReadingActivity reader = reader(library, FREE_ISSUE + "  1/2");
        launch.save(reader, "push-1-issue");

        // An article notification: its tap opens the article.
        Bundle article = new Bundle();
        article.putString("title", "Sports");
        article.putString("body", "Late goal decides the derby");
        article.putString("publisher-item-id", "selbenix-1002");
        article.putString("task_id", "task-article");
        library = open(deliver(article));
        assertArticle(library, "selbenix-1002", "Late goal decides the derby", "push-2-article");

        // An article link and an edition link on the universal-link host.
        library = open(view("http://127.0.0.1/article/selbenix-1004"));
        // The article id in the link path must reappear in the article server URL checked by
        // assertArticle.
        assertArticle(library, "selbenix-1004", "Warm weekend ahead", "links-3-article");
        library = open(view("http://127.0.0.1/edition/0e88e4f3-f24c-433a-a35e-7c1d7175792c/3"));
        // The edition link ends in /3, so the reader opens on page 3 of 3.
        reader = reader(library, ISSUE + "  3/3");
        launch.save(reader, "links-4-edition-page-3");

        // A debug-mode link whose token is not signed with the debug-mode key: the link is taken
        // (the alert asks for a restart), but the token is refused when the next start checks it.
        String header = base64Url("{\"alg\":\"ES256\",\"typ\":\"JWT\"}");
        // exp is in seconds, one hour ahead, so the token cannot be refused as expired; only its
        // signature is wrong.
        String claims = base64Url("{\"debug_mode\":true,\"application_id\":\"" + app.getPackageName()
                + "\",\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + "}");
        // A JWT is header.claims.signature, each part base64url; the third part here is plain
        // encoded text.
        String token = header + "." + claims + "." + base64Url("not a signature of the debug-mode key");
        Intent debug = resolve(view("maggiologin://set?token=" + token));
        // This is built directly rather than through open(), because the link starts no activity;
        // it shows an alert.
        LaunchActivity launchActivity = Robolectric.buildActivity(LaunchActivity.class, debug).setup().get();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertNotNull("no alert for the debug-mode link", alert);
        assertTrue(AppLaunch.texts(alert.getWindow().getDecorView()).contains("Debug mode was turned on."));
        AppLaunch.saveView(alert.getWindow().getDecorView(), "links-5-debug-mode-link");
        // While the alert is up, nothing is started.
        assertNull(shadowOf(launchActivity).getNextStartedActivity());
        // The token is stored exactly as given, before any check of its signature.
        assertEquals(token, AndroidVersionUtils.legacyPreferences(app).getString("DebugMode.jwt", null));
        // The alert's button ends the process; the next start checks the stored token (AppSetup).
        DebugMode.INSTANCE.setDebugModeIfNeeded(app, AndroidVersionUtils.legacyPreferences(app));
        // The start-up check runs directly in place of a restart; the refused token leaves debug
        // mode off, so this is not an alpha build.
        assertFalse(AlphaBuildSettings.isAlphaBuild());
    }

    /**
     * Base64url without '=' padding, as JWT parts are written.
     */
    private static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static Intent view(String uri) {
        // The BROWSABLE category makes the intent match only filters that accept links from a
        // browser.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** The host delivers the push to the service; the notification it posts is tapped. */
    private Intent deliver(Bundle message) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service is created by Robolectric and handed the message as the host would.
        Robolectric.setupService(RichiePushFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
        Notification[] posted = new Notification[1];
        // Notifications from earlier deliveries stay posted, so the one for this message is picked
        // by its content text.
        AppLaunch.loopUntil(() -> (posted[0] = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> message.getString("body").equals(String.valueOf(shadowOf(n).getContentText())))
                .findFirst().orElse(null)) != null);
        assertNotNull("no notification for " + message, posted[0]);
        assertEquals("maggio_default", posted[0].getChannelId());
        // Sending the content intent is the tap; the activity it starts is read from the
        // application's queue.
        posted[0].contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The system's part of a started intent: the activity the manifest's filters resolve it to
     * (LaunchActivity), then the library it starts in a task of its own (the one shown before goes).
     */
    private LibraryActivity open(Intent intent) throws Exception {
        LaunchActivity launchActivity = Robolectric.buildActivity(LaunchActivity.class, resolve(intent)).setup().get();
        Intent next = AppLaunch.nextStartedOrFail(launchActivity);
        if (shown != null) {
            // The previous library goes through pause, stop and destroy before the next one is set
            // up.
            shown.pause().stop().destroy();
        }
        shown = Robolectric.buildActivity(LibraryActivity.class, next).setup();
        return shown.get();
    }

    /** A link resolves through the manifest's filters; a notification's intent names LaunchActivity. */
    private Intent resolve(Intent intent) {
        // Only intents without a component are resolved; a notification's intent already names its
        // activity and is checked as it is.
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            // resolveActivity returns null when no manifest filter matches the link.
            assertNotNull("no activity for " + intent, info);
            intent.setClassName(app, info.activityInfo.name);
        }
        assertEquals(LaunchActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private IssueReadingActivity reader(LibraryActivity library, String pageTitle) throws Exception {
        Intent reading = AppLaunch.nextStartedOrFail(library);
        assertEquals(IssueReadingActivity.class.getName(), reading.getComponent().getClassName());
        IssueReadingActivity reader = Robolectric.buildActivity(IssueReadingActivity.class, reading).setup().get();
        View decor = reader.getWindow().getDecorView();
        // The title can show before any page bitmap is drawn, so the wait needs both.
        AppLaunch.loopUntil(() -> AppLaunch.texts(decor).contains(pageTitle) && drawnPage(decor));
        assertTrue(AppLaunch.texts(decor).toString(), AppLaunch.texts(decor).contains(pageTitle));
        assertTrue("page not drawn", drawnPage(decor));
        return reader;
    }

    /** A page image on screen holds its rendered bitmap. */
    private static boolean drawnPage(View view) {
        // Only a shown ImageView directly in a SpreadView that holds a BitmapDrawable counts; any
        // other drawable does not.
        if (view instanceof ImageView && view.getParent() instanceof SpreadView && view.isShown()
                && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return true;
        }
        // The loop condition skips leaf views; the search stops at the first drawn page found.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (drawnPage(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** The article shows in the library: its WebView on the app's article server. */
    private void assertArticle(LibraryActivity library, String publisherId, String title, String screen) throws Exception {
        View decor = library.getWindow().getDecorView();
        WebView[] page = new WebView[1];
        AppLaunch.loopUntil(() -> (page[0] = AppLaunch.firstWebView(decor)) != null && shadowOf(page[0]).getLastLoadedUrl() != null);
        launch.save(library, screen);
        assertNotNull("no article shown", page[0]);
        String url = shadowOf(page[0]).getLastLoadedUrl();
        assertTrue(url, url.matches("http://localhost:\\d+/" + publisherId + "/[0-9a-f]+/"));
        String[] html = new String[1];
        new Thread(() -> html[0] = AppLaunch.readUrl(url)).start(); // the article server asks the news server on its own thread
        AppLaunch.loopUntil(() -> html[0] != null);
        assertTrue(html[0], html[0].contains("<h1>" + title + "</h1>"));
    }

    /** The Settings tab's sign-in or sign-out button. */
    private static String settingsButton(LibraryActivity library) throws Exception {
        View decor = library.getWindow().getDecorView();
        // Tab id 3 is the Settings tab.
        decor.findViewById(R.id.m_bottom_navigation_bar).findViewById(3).performClick();
        AppLaunch.loopUntil(() -> AppLaunch.find(decor, "Sign in") != null || AppLaunch.find(decor, "Sign out") != null);
        // If neither button is found the result is null, and the caller's assertEquals fails.
        return AppLaunch.find(decor, "Sign out") != null ? "Sign out" : AppLaunch.find(decor, "Sign in") != null ? "Sign in" : null;
    }
}
