package fi.selbenix.maggio.library;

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
import android.widget.ImageView;
import android.widget.TextView;

import fi.selbenix.maggio.library.ui.LaunchActivity;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.stubserver.LocalServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
    static final File SCREENS = new File("target/screens");
    private static final long TIMEOUT_MS = 60_000;

    String errorCode;
    final List<File> screens = new ArrayList<>();
    /** The library screen's lifecycle, for a job that leaves the app and comes back to it. */
    ActivityController<LibraryActivity> libraryController;

    LibraryActivity run() throws Exception {
        // The system creates the manifest's content providers at process start (androidx.startup
        // starts ProcessLifecycleOwner there); Robolectric leaves them to the test.
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
        // The installer grants the manifest's normal permissions (Maggio checks INTERNET and
        // ACCESS_NETWORK_STATE); Robolectric leaves them to the test.
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        MaggioStandalone.INSTANCE.addAppStateListener((state, code) -> {
            if (code != null) {
                errorCode = code;
            }
        });
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, LaunchActivity.class);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        Intent[] next = new Intent[1];
        loopUntil(() -> (next[0] = shadowOf(launch).getNextStartedActivity()) != null);
        save(launch, "1-launch");
        if (next[0] == null) {
            return null;
        }
        libraryController = Robolectric.buildActivity(LibraryActivity.class, next[0]).setup();
        LibraryActivity library = libraryController.get();
        loopUntil(() -> !issueTitles(library).isEmpty() && coversSettled(library.getWindow().getDecorView()));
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
        if (view.getVisibility() != View.VISIBLE) {
            return true;
        }
        if (view.getId() == fi.selbenix.maggio.library.standalone.R.id.m_image) {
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
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The shown text view that reads the text, or null. */
    static View find(View view, String text) {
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
        int x = view.getWidth() * 9 / 10;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x - i * view.getWidth() * 7 / 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x - view.getWidth() * 7 / 10, y, 0));
    }

    void save(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        File file = new File(SCREENS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screens.add(file.getAbsoluteFile());
    }
}
