package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.selbenix.ads.AdView;
import fi.selbenix.maggio.library.ads.BannerAdView;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.news.NewsArticleFragment;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.stubserver.LocalServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Reflector;

/**
 * What the servers show and collect around the jobs, from the start: a returning user whose stored
 * sign-in no longer holds anything is signed out and still gets the library; the publisher's alert
 * and the review prompt show once; the News feed shows the ads of its known slots; a sign-in brings
 * the entitlements alerts for the products held; the analytics events of a launch, an article and
 * an issue reach the analytics endpoint and the ads' events the ad backend; back in the app after
 * the publisher changed its alert, the config refresh shows the changed alert.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsAlertsJobTest {
    /**
     * Preference key of the stored sign-in. The test writes it before the launch and expects the
     * launch to clear it.
     */
    private static final String AUTH = "fi.selbenix.maggio.library.UserProfile.AUTH";
    private static final String ISSUE = "Daily, 3 May 2024";
    private static final String ALERT = "No printed paper on 9 May: the e-paper comes out as usual.";
    private static final String CHANGED_ALERT = "Election night: follow the results live in the News tab.";

    @BeforeClass
    public static void startServer() throws Exception {
        // Started before Robolectric creates the application, as AppLaunch requires. The one
        // server answers every step of the job, including the changed alert later on.
        LocalServer.start("launch-alerts.json");
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void forcedLogoutAlertsAdsAnalyticsAndAConfigRefresh() throws Exception {
        // An earlier run left a sign-in whose cached entitlements no longer hold a token.
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes synchronously, so the value is stored before the launch reads the
        // preferences.
        preferences.edit().putString(AUTH, "MaggioBearer expired-token").commit();
        // Together with the AUTH value, this file is the cached sign-in that the launch must find
        // holding nothing and clear.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "entitlements_worker_data.json"))) {
            out.write("{\"entitlements\": [], \"jwt\": \"\"}".getBytes(StandardCharsets.UTF_8));
        }

        // Signed out at launch, the library still lists the stand-in's issues.
        AppLaunch launch = new AppLaunch();
        LibraryActivity library = launch.run();
        assertNotNull("no library, error " + launch.errorCode, library);
        View decor = library.getWindow().getDecorView();
        // The launch signed the user out by removing the stored sign-in.
        assertNull(preferences.getString(AUTH, null));
        assertTrue(AppLaunch.issueTitles(library).toString(), AppLaunch.issueTitles(library).containsAll(List.of(ISSUE, "Weekly 18/2024")));

        // The publisher's alert over the review prompt: OK, then Not now.
        assertEquals(2, shownDialogs().size());
        Dialog alert = dialog(ALERT);
        Dialog prompt = dialog("Enjoying Maggio Library?");
        AppLaunch.saveView(alert.getWindow().getDecorView(), "ads-alerts-1-alert");
        AppLaunch.saveView(prompt.getWindow().getDecorView(), "ads-alerts-2-review-prompt");
        // Each dialog is waited on until it closes before the next step, so shownDialogs()
        // reflects the dismissals.
        AppLaunch.tap(AppLaunch.find(alert.getWindow().getDecorView(), "OK"));
        AppLaunch.loopUntil(() -> !alert.isShowing());
        AppLaunch.visibleButton(prompt.getWindow().getDecorView(), "Not now").performClick();
        AppLaunch.loopUntil(() -> !prompt.isShowing());
        assertTrue(shownDialogs().isEmpty());

        // News: of the feed's three ads, the two of the known slot get a banner; their page loads
        // (the test does the page's part: Robolectric loads no page).
        View tabs = decor.findViewById(R.id.m_bottom_navigation_bar);
        // The bar's items are found by ids 1 and 0; this test takes 1 for News and 0 for the
        // issues list.
        tabs.findViewById(1).performClick();
        // adViews() counts only banners whose ad view exists, so this waits for both ads and for
        // each one's page to have been asked to load.
        AppLaunch.loopUntil(() -> AppLaunch.find(decor, "Works slow the east line trams") != null && adViews(decor).size() == 2
                && adViews(decor).stream().allMatch(a -> AppLaunch.firstWebView(a) != null && shadowOf(AppLaunch.firstWebView(a)).getLastLoadedUrl() != null));
        // Two banners for three feed ads: the ad outside the known slot gets no banner at all.
        assertEquals(2, banners(decor, new ArrayList<>()).size());
        for (AdView ad : adViews(decor)) {
            WebView page = AppLaunch.firstWebView(ad);
            assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("/house-subscribe/index.html"));
            // Robolectric never calls onPageFinished, so it is called by hand; the next wait
            // checks that each ad then shows with a height above 1.
            shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        }
        AppLaunch.loopUntil(() -> adViews(decor).stream().allMatch(a -> a.isShown() && a.getHeight() > 1));
        List<Integer> tops = new ArrayList<>();
        for (AdView ad : adViews(decor)) {
            int[] at = new int[2];
            ad.getLocationInWindow(at);
            // Every ad must lie fully within the screen's width.
            assertTrue("ad off the screen at x " + at[0], at[0] >= 0 && at[0] + ad.getWidth() <= decor.getWidth());
            tops.add(at[1]);
        }
        // tops follows the view tree's order. Each ad must sit between the two articles around its
        // slot.
        assertTrue(top(decor, "Late goal decides the derby") < tops.get(0) && tops.get(0) < top(decor, "Council agrees on next year's budget"));
        assertTrue(top(decor, "Summer ferries start a week early") < tops.get(1) && tops.get(1) < top(decor, "Old post office becomes a library"));
        launch.save(library, "ads-alerts-3-news-ads");
        // Scrolled down and back up, each ad comes into view and leaves it.
        swipe(decor, 200);
        swipe(decor, 300);
        launch.save(library, "ads-alerts-4-news-scrolled");
        swipe(decor, -300);
        swipe(decor, -300);

        // An article read and closed.
        int ads = webViews(decor, new ArrayList<>()).size();
        AppLaunch.tap(AppLaunch.find(decor, "Late goal decides the derby"));
        AppLaunch.loopUntil(() -> webViews(decor, new ArrayList<>()).size() > ads);
        // Read until its page view is under way (built in the background from the article's data;
        // a page closed before that reports none).
        AppLaunch.loopUntil(() -> library.getSupportFragmentManager().getFragments().stream().anyMatch(f ->
                f instanceof NewsArticleFragment && field(field(f, "eventListener"), "pendingPageViewEvent") != null));
        library.getOnBackPressedDispatcher().onBackPressed();
        AppLaunch.loopUntil(() -> webViews(decor, new ArrayList<>()).size() == ads);

        // The paid issue asks for sign-in; signed in, the entitlements alerts of the daily's holder
        // show in turn (not the weekly's), and the issue downloads and opens.
        tabs.findViewById(0).performClick();
        AppLaunch.loopUntil(() -> AppLaunch.find(decor, ISSUE) != null);
        // This clicks the nearest holder with a click listener, which may be the issue's item
        // rather than the title text.
        AppLaunch.clickNearest(AppLaunch.find(decor, ISSUE));
        Intent signIn = AppLaunch.nextStartedOrFail(library);
        // Robolectric does not start the requested activity, so the test builds LoginActivity from
        // the captured intent.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signIn).setup().get();
        ((EditText) login.findViewById(R.id.m_email)).setText("reader@example.com");
        ((EditText) login.findViewById(R.id.m_password)).setText("daily-reader-1");
        AppLaunch.visibleButton(login.getWindow().getDecorView(), "Sign In").performClick();
        AppLaunch.loopUntil(login::isFinishing);
        // Robolectric does not return the login's result either; this hands the library the result
        // code and intent as the system would.
        shadowOf(library).receiveResult(signIn, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        String[] entitlementsAlerts = {"New in your Daily: the weekend crossword", "Your Daily now downloads overnight on Wi-Fi"};
        // The alerts show one at a time in this order. Each is awaited, checked to be alone, and
        // dismissed before the next.
        for (int i = 0; i < entitlementsAlerts.length; i++) {
            String title = entitlementsAlerts[i];
            AppLaunch.loopUntil(() -> dialog(title) != null);
            Dialog shown = dialog(title);
            assertEquals(1, shownDialogs().size());
            assertEquals(1, shownDialogs().size());
            AppLaunch.saveView(shown.getWindow().getDecorView(), "ads-alerts-" + (5 + i) + "-entitlements-alert");
            AppLaunch.tap(AppLaunch.find(shown.getWindow().getDecorView(), "OK"));
            AppLaunch.loopUntil(() -> !shown.isShowing());
        }
        assertTrue(shownDialogs().isEmpty());
        // The issue reading screen starts only after both alerts have closed.
        Intent reading = AppLaunch.nextStartedOrFail(library);
        assertEquals(IssueReadingActivity.class.getName(), reading.getComponent().getClassName());

        // Home: every shown activity stops (the finished ones go), and the app is in the background.
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // As on going home, every resumed activity pauses before any stops. Only the finishing
        // ones (the login) are destroyed.
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            host.callActivityOnPause(activity);
        }
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.PAUSED)) {
            host.callActivityOnStop(activity);
            if (activity.isFinishing()) {
                host.callActivityOnDestroy(activity);
            }
        }
        // Going to the background ends the session; the loop polls the server until that event has
        // been posted.
        AppLaunch.loopUntil(() -> eventNames().contains("Did end session"));

        // The publisher changes its alert; back in the app, the config refresh shows it, and
        // nothing shown before shows again.
        LocalServer.start().setOverlay("alert-changed.json");
        // Drives Activity's own restart and resume, the calls a return from home makes.
        ActivityReflector back = Reflector.reflector(ActivityReflector.class, library);
        back.performRestart(true);
        back.performResume(true, "resume()");
        AppLaunch.loopUntil(() -> dialog(CHANGED_ALERT) != null);
        assertNotNull("no changed alert after the config refresh", dialog(CHANGED_ALERT));
        // Two seconds of real time give a repeated alert or prompt the chance to show; the count
        // must still be one.
        long settled = System.currentTimeMillis() + 2000;
        AppLaunch.loopUntil(() -> System.currentTimeMillis() > settled);
        assertEquals(1, shownDialogs().size());
        AppLaunch.saveView(dialog(CHANGED_ALERT).getWindow().getDecorView(), "ads-alerts-7-changed-alert");

        // The analytics endpoint got the configured events of the launch, the article and the
        // issue; the request with a bad URL template was dropped.
        AppLaunch.loopUntil(() -> eventNames().contains("Did resume session"));
        List<String> names = eventNames();
        assertTrue(names.toString(), names.containsAll(List.of("Did start session", "Did Launch To Foreground", "Article: page view",
                "Sign in successful", "Download began", "Download completed", "Opened issue", "Did Move To Background",
                "Did end session", "Did Move To Foreground", "Did resume session")));
        // The issue was opened once, so its event must be posted once only.
        assertEquals(1, names.stream().filter("Opened issue"::equals).count());
        for (JsonElement event : events("/analytics/v1/events")) {
            JsonObject json = event.getAsJsonObject();
            if (json.get("event").getAsString().equals("Article: page view")) {
                assertEquals("selbenix-1002", json.get("article").getAsString());
            } else if (json.get("event").getAsString().equals("Opened issue")) {
                assertEquals("daily", json.get("product").getAsString());
            }
        }
        // The ad backend got the ads' impressions, uploaded when the app went to the background.
        int impressions = 0;
        for (JsonElement event : events("/apps/selbenix-standalone/events")) {
            JsonObject parameters = event.getAsJsonObject().getAsJsonObject("parameters");
            if (parameters != null && "impression".equals(parameters.get("notificationType").getAsString())
                    && "house-subscribe".equals(parameters.get("adID").getAsString())) {
                impressions++;
            }
        }
        // At least one impression per ad; scrolling back up can show each ad again, so more are
        // allowed.
        assertTrue("ad impressions " + impressions, impressions >= 2);
    }

    /** The top of the shown text view reading the text, on the screen. */
    private static int top(View decor, String text) {
        int[] at = new int[2];
        // The y coordinate is taken in the window; fails with a NullPointerException if no shown
        // view reads the text.
        AppLaunch.find(decor, text).getLocationInWindow(at);
        return at[1];
    }

    /** The shown dialog holding the text, or null. */
    private static Dialog dialog(String text) {
        // texts() reads visible views only, so a dialog's hidden text does not match. The first
        // matching dialog wins.
        return shownDialogs().stream().filter(d -> AppLaunch.texts(d.getWindow().getDecorView()).contains(text)).findFirst().orElse(null);
    }

    private static List<String> eventNames() {
        List<String> names = new ArrayList<>();
        events("/analytics/v1/events").forEach(e -> names.add(e.getAsJsonObject().get("event").getAsString()));
        return names;
    }

    /** What the stand-in kept of the posted events (read on a thread of its own, as the network is). */
    private static JsonArray events(String path) {
        // A one-element array lets the thread hand back its result. A failed read throws only on
        // that thread, and the caller then gets an empty array, not an error.
        JsonArray[] events = {new JsonArray()};
        Thread thread = new Thread(() -> {
            try {
                events[0] = JsonParser.parseString(new String(new URL(LocalServer.start().getBaseUrl() + path).openStream().readAllBytes(),
                        StandardCharsets.UTF_8)).getAsJsonArray();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return events[0];
    }

    /**
     * A finger drawn upwards (a negative distance: downwards) over the middle of the screen, then
     * the display's next frames: each frame's draw tells the window's views of a scroll, which
     * Robolectric's window does not draw, so the test does that part.
     */
    private static void swipe(View decor, int distance) throws Exception {
        // The motion is centred on the screen: with height 1000 and distance 300, the finger goes
        // from 650 to 350.
        long down = SystemClock.uptimeMillis();
        float x = decor.getWidth() / 2f;
        float y = decor.getHeight() / 2f + distance / 2f;
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves 50 ms apart, each a tenth further, with the looper advanced between them.
            decor.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 50, MotionEvent.ACTION_MOVE, x, y - distance * step / 10f, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The finger rests before it lifts, so the list does not fling on.
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_MOVE, x, y - distance, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 1010, MotionEvent.ACTION_UP, x, y - distance, 0));
        // dispatchOnScrollChanged is hidden API, so it is reached by reflection.
        Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        scrolled.setAccessible(true);
        // Twenty frames, each 50 ms of real time and of looper time, give background work and the
        // list's settling room to run.
        for (int frame = 0; frame < 20; frame++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            scrolled.invoke(decor.getViewTreeObserver());
        }
    }

    private static List<Dialog> shownDialogs() {
        // The shadow's list keeps dialogs shown earlier; only those still showing count.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).collect(Collectors.toList());
    }

    private static List<BannerAdView> banners(View view, List<BannerAdView> out) {
        if (view instanceof BannerAdView) {
            out.add((BannerAdView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            banners(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /** The ad views of the feed's banners (a banner adds its ad view once the ad's page has loaded). */
    private static List<AdView> adViews(View decor) {
        List<AdView> ads = new ArrayList<>();
        for (BannerAdView banner : banners(decor, new ArrayList<>())) {
            // Private fields of the banner; null until the banner holds an ad view.
            Object ad = field(field(banner, "adViewContainer"), "richieAdView");
            if (ad != null) {
                ads.add((AdView) ad);
            }
        }
        return ads;
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static List<WebView> webViews(View view, List<WebView> out) {
        if (view instanceof WebView) {
            out.add((WebView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            webViews(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
