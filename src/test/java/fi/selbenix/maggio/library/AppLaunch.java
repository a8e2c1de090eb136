package fi.selbenix.maggio.library;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import fi.selbenix.common.AdViewProvider;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;
import fi.selbenix.maggio.library.ads.AdViewProviderRegistry;
import fi.selbenix.maggio.library.ads.AdViewProviderRegistryHolder;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.ui.LaunchActivity;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.reader.view.SpreadView;
import fi.selbenix.stubserver.LocalServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of a start, shared by {@link Start} and {@link LaunchTest}: the launcher intent
 * to LaunchActivity, the main looper run (with real time passing for the network threads) until
 * MaggioStandalone is OK, then the LibraryActivity it starts, until its tabs and issues show. A PNG
 * of each screen goes to target/screens/. Start the server ({@link LocalServer#start()}) before
 * Robolectric creates the application, e.g. in @BeforeClass.
 */
final class AppLaunch {
    /**
     * Relative to the working directory the tests run in.
     */
    static final File SCREENS = new File("target/screens");
    /**
     * Limit for each loopUntil call, not for a whole test.
     */
    private static final long TIMEOUT_MS = 60_000;

    /**
     * Set from the app state listener; holds the last non-null code.
     */
    String errorCode;
    final List<File> screens = new ArrayList<>();
    /** The library screen's lifecycle, for a job that leaves the app and comes back to it. */
    ActivityController<LibraryActivity> libraryController;

    LibraryActivity run() throws Exception {
        // The system creates the manifest's content providers at process start (androidx.startup
        // starts ProcessLifecycleOwner there); Robolectric leaves them to the test.
        Application app = RuntimeEnvironment.getApplication();
        // Every provider the manifest lists is created with its own ProviderInfo, as at process
        // start.
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
        // The installer grants the manifest's normal permissions (Maggio checks INTERNET and
        // ACCESS_NETWORK_STATE); Robolectric leaves them to the test.
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        // Registered before the launch so that an error code during the start is caught; a null
        // code never overwrites an earlier one.
        MaggioStandalone.INSTANCE.addAppStateListener((state, code) -> {
            if (code != null) {
                errorCode = code;
            }
        });
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, LaunchActivity.class);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent, so the one found is kept in the array.
        loopUntil(() -> (next[0] = shadowOf(launch).getNextStartedActivity()) != null);
        save(launch, "1-launch");
        // At the timeout this returns null; the launch screen is saved first, showing where the
        // start stopped.
        if (next[0] == null) {
            return null;
        }
        // Kept in a field so a job can drive the library's lifecycle later.
        libraryController = Robolectric.buildActivity(LibraryActivity.class, next[0]).setup();
        LibraryActivity library = libraryController.get();
        loopUntil(() -> !issueTitles(library).isEmpty() && coversSettled(library.getWindow().getDecorView()));
        // Half a second of real time for the covers' fade-in before the screenshot.
        long fadedIn = System.currentTimeMillis() + 500;
        loopUntil(() -> System.currentTimeMillis() > fadedIn);
        save(library, "2-library");
        return library;
    }

    /** Issue titles shown in the latest-issues list (the issue views' R.id.m_name). */
    static List<String> issueTitles(Activity activity) {
        List<String> titles = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), titles, true);
        return titles;
    }

    /** Every shown cover (R.id.m_image) holds its image, or the error image, not the loading placeholder. */
    private static boolean coversSettled(View view) {
        // A hidden subtree counts as settled, whatever its covers hold.
        if (view.getVisibility() != View.VISIBLE) {
            return true;
        }
        if (view.getId() == fi.selbenix.maggio.library.standalone.R.id.m_image) {
            // The loading placeholder is not a BitmapDrawable, so a cover still loading fails this
            // check.
            return ((ImageView) view).getDrawable() instanceof BitmapDrawable;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (!coversSettled(((ViewGroup) view).getChildAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts, false);
        return texts;
    }

    private static void collect(View view, List<String> out, boolean issueTitlesOnly) {
        // A hidden view's subtree is skipped, even its visible children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && (!issueTitlesOnly || view.getId() == fi.selbenix.maggio.library.standalone.R.id.m_name)) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out, issueTitlesOnly);
            }
        }
    }

    /** Runs the main looper, letting real time pass for the background threads, until done or the timeout. */
    static void loopUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // Returns quietly at the timeout; callers check the condition again or assert on the
        // outcome.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            // The sleep lets the real threads run, while idleFor advances the main looper's clock
            // by the same 50 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The shown text view that reads the text, or null. */
    static View find(View view, String text) {
        // isShown needs every ancestor visible. The text must match exactly.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger's quick tap on the middle of the view, through the window's touch dispatch. */
    static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View decor = view.getRootView();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up comes 50 ms after down, well short of a long press.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The next activity the activity starts, waiting for it; null at the timeout. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        loopUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** A finger drawn from right to left across the view. */
    static void swipe(View view) {
        long down = SystemClock.uptimeMillis();
        int y = view.getHeight() / 2;
        // Starts at 90% of the width and ends at 20%, over ten moves of 7%: with width 1000, from
        // 900 to 200.
        int x = view.getWidth() * 9 / 10;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x - i * view.getWidth() * 7 / 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x - view.getWidth() * 7 / 10, y, 0));
    }

    void save(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The view must be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        File file = new File(SCREENS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screens.add(file.getAbsoluteFile());
    }

    /** The first view under the root (itself included) that matches, looking into visible views only; or null. */
    static View firstVisible(View root, Predicate<View> match) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (match.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = firstVisible(((ViewGroup) root).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The button labelled text among the visible views under the root, or null. */
    static View visibleButton(View root, String text) {
        return firstVisible(root, v -> v instanceof Button && ((Button) v).getText().toString().equals(text));
    }

    /** The next activity the activity starts, waiting for it; the test fails at the timeout. */
    static Intent nextStartedOrFail(Activity activity) throws InterruptedException {
        Intent next = nextStarted(activity);
        assertNotNull("nothing started from " + activity, next);
        return next;
    }

    /** A click on the view or on the nearest view holding it that has a click listener. */
    static void clickNearest(View view) {
        // Climbs the parents until one has a click listener, starting with the view itself.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Draws the screen once, as the display does each frame (views scroll and settle there). */
    static boolean drawFrame(View decor) {
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    /** Draws the activity's screen once, as the display does each frame. */
    static boolean drawFrame(Activity activity) {
        return drawFrame(activity.getWindow().getDecorView());
    }

    /** The view's left edge on the screen. */
    static int screenLeft(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[0];
    }

    /** The view's left edge is on the screen (a pager keeps its neighbours laid out beside it). */
    static boolean leftEdgeOnScreen(View view) {
        // The left edge counts only within [0, width) of the root.
        return screenLeft(view) >= 0 && screenLeft(view) < view.getRootView().getWidth();
    }

    /** Page images on screen that hold their rendered bitmap. */
    static int drawnPages(View view) {
        // Counts 1 for a SpreadView's page image that is on screen and holds a bitmap.
        int count = view instanceof ImageView && view.getParent() instanceof SpreadView && leftEdgeOnScreen(view)
                && ((ImageView) view).getDrawable() instanceof BitmapDrawable ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += drawnPages(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    /** The first web view under the view, shown or not, or null. */
    static WebView firstWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = firstWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown web views under the view. */
    static List<WebView> shownWebViews(View view) {
        List<WebView> out = new ArrayList<>();
        if (view instanceof WebView && view.isShown()) {
            out.add((WebView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(shownWebViews(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** A shown web view was handed HTML holding the text. */
    static boolean pageLoaded(View decor, String text) {
        return shownWebViews(decor).stream().anyMatch(w -> shadowOf(w).getLastLoadDataWithBaseURL() != null
                && shadowOf(w).getLastLoadDataWithBaseURL().data.contains(text));
    }

    /** Back, up to three times, until no web page is open over the library's tabs. */
    static void closePages(LibraryActivity library) throws InterruptedException {
        View decor = library.getWindow().getDecorView();
        // At most three backs, each waiting until no web view shows.
        for (int i = 0; i < 3 && !shownWebViews(decor).isEmpty(); i++) {
            library.getOnBackPressedDispatcher().onBackPressed();
            loopUntil(() -> shownWebViews(decor).isEmpty());
        }
    }

    /** The shown text view reading the text in the nearest view holding the given one (a feed item's label), or null. */
    static View itemLabel(View view, String text) {
        View found = null;
        // The search widens one parent at a time, so the nearest holder's label is found before
        // any farther one.
        for (View item = view; found == null && item.getParent() instanceof View; item = (View) item.getParent()) {
            found = find(item, text);
        }
        return found;
    }

    /** A plain GET: the body, or the exception's text. */
    static String readUrl(String url) {
        try {
            return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return e.toString();
        }
    }

    /** Types the user and password into the login form and taps its last top button (Sign In). */
    static void submitLogin(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(fi.selbenix.maggio.library.standalone.R.id.m_email)).setText(user);
        ((EditText) login.findViewById(fi.selbenix.maggio.library.standalone.R.id.m_password)).setText(password);
        ViewGroup buttons = login.findViewById(fi.selbenix.maggio.library.standalone.R.id.m_top_buttons);
        // Relies on Sign In being the last child of the top buttons.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
    }

    /** The privacy consent the app holds. */
    static PrivacyPolicyConsentInterface privacyConsent() {
        return Provider.INSTANCE.getPrivacyPolicyConsent().get();
    }

    /** The ads provider the registry hands consent to. */
    static AdViewProvider richieAds() throws Exception {
        // The private map of the registry, read by reflection; the provider is the one under the
        // key "richie".
        Field providers = AdViewProviderRegistry.class.getDeclaredField("registeredAdProviders");
        providers.setAccessible(true);
        AdViewProviderRegistry registry = AdViewProviderRegistryHolder.INSTANCE.getAdViewProviderRegistry();
        return ((Map<String, AdViewProvider>) providers.get(registry)).get("richie");
    }

    /** A PNG of the view as it draws now, under target/screens/ (not listed in {@link #screens}). */
    static void saveView(View view, String name) throws Exception {
        // Math.max(1, …) keeps createBitmap from rejecting a view that is not laid out yet, such
        // as a fresh dialog.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(SCREENS, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
