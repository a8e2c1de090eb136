package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.view.SpreadView;
import fi.selbenix.stubserver.LocalServer;

import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The e-paper job as a user does it: tap the newest (paid) daily issue in the latest issues, sign
 * in as the user who holds its product, read the downloaded issue page by page, bookmark a page,
 * then find the bookmark and the download in the library's tabs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadIssueJobTest {
    private static final String ISSUE = "Daily, 3 May 2024";

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void paidIssueReadAfterSignInBookmarkedAndDownloaded() throws Exception {
        AppLaunch launch = new AppLaunch();
        LibraryActivity library = launch.run();
        assertNotNull("no library, error " + launch.errorCode, library);

        // Not signed in: the tap on the paid issue asks for sign-in first.
        tap(find(library.getWindow().getDecorView(), text(ISSUE)));
        Intent signIn = nextStarted(library);
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signIn).setup().get();
        ((EditText) login.findViewById(R.id.m_email)).setText("reader@example.com");
        ((EditText) login.findViewById(R.id.m_password)).setText("daily-reader-1");
        find(login.getWindow().getDecorView(), v -> v instanceof Button && "Sign In".equals(((Button) v).getText().toString())).performClick();
        AppLaunch.loopUntil(login::isFinishing);
        shadowOf(library).receiveResult(signIn, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

        // Signed in, the issue downloads and opens in the reader at its first spread (pages 1 and 2).
        Intent reading = nextStarted(library);
        assertEquals(IssueReadingActivity.class.getName(), reading.getComponent().getClassName());
        IssueReadingActivity reader = Robolectric.buildActivity(IssueReadingActivity.class, reading).setup().get();
        View page = reader.getWindow().getDecorView();
        AppLaunch.loopUntil(() -> drawnPages(page) == 2);
        assertEquals(2, drawnPages(page));
        assertTrue(AppLaunch.texts(page).contains(ISSUE + "  1/3"));
        launch.save(reader, "3-reader");

        // A swipe to the next spread (page 3), drawn frame by frame as the display would.
        swipe(find(page, v -> v instanceof ViewPager));
        AppLaunch.loopUntil(() -> frame(reader) && AppLaunch.texts(page).contains(ISSUE + "  3/3") && drawnPages(page) == 1);
        assertTrue(AppLaunch.texts(page).contains(ISSUE + "  3/3"));
        assertEquals(1, drawnPages(page));

        ImageButton bookmark = (ImageButton) find(page, v -> v instanceof ImageButton);
        bookmark.performClick();
        AppLaunch.loopUntil(bookmark::isSelected);
        assertTrue("bookmark not added", bookmark.isSelected());
        launch.save(reader, "4-reader-bookmarked");
        reader.onBackPressed();
        assertTrue(reader.isFinishing());

        String bookmarkTitle = ISSUE + ", page 3";
        tap(find(library.getWindow().getDecorView(), text("Bookmarks")));
        AppLaunch.loopUntil(() -> frame(library) && showsWithImage(library, bookmarkTitle));
        long fadedIn = System.currentTimeMillis() + 500;
        AppLaunch.loopUntil(() -> System.currentTimeMillis() > fadedIn);
        launch.save(library, "5-bookmarks");
        assertTrue(showsWithImage(library, bookmarkTitle));

        tap(find(library.getWindow().getDecorView(), text("Downloads")));
        AppLaunch.loopUntil(() -> frame(library) && showsWithImage(library, ISSUE));
        launch.save(library, "6-downloads");
        assertTrue(showsWithImage(library, ISSUE));
    }

    /** Draws the screen once, as the display does each frame (views scroll and settle there). */
    private static boolean frame(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    private static Predicate<View> text(String text) {
        return v -> v instanceof TextView && text.equals(((TextView) v).getText().toString());
    }

    /** The tab page now on screen (the pager keeps its neighbours laid out beside it). */
    private static View shownTab(Activity activity) {
        View tab = find(activity.getWindow().getDecorView(), v -> v.getId() == R.id.m_card_view_wrapper && left((View) v.getParent()) == 0);
        return tab != null ? (View) tab.getParent() : null;
    }

    /** The shown tab lists the title, and its images have loaded. */
    private static boolean showsWithImage(Activity activity, String title) {
        View tab = shownTab(activity);
        return tab != null && AppLaunch.texts(tab).contains(title) && find(tab, v -> v.getId() == R.id.m_image) != null
                && find(tab, v -> v.getId() == R.id.m_image && !(((ImageView) v).getDrawable() instanceof BitmapDrawable)) == null;
    }

    private static int left(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[0];
    }

    private static boolean onScreen(View view) {
        return left(view) >= 0 && left(view) < view.getRootView().getWidth();
    }

    /** Page images on screen that hold their rendered bitmap. */
    private static int drawnPages(View view) {
        int count = view instanceof ImageView && view.getParent() instanceof SpreadView && onScreen(view)
                && ((ImageView) view).getDrawable() instanceof BitmapDrawable ? 1 : 0;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                count += drawnPages(((android.view.ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }

    private static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        AppLaunch.loopUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull("nothing started from " + activity, next[0]);
        return next[0];
    }

    /** A tap on the view or the nearest clickable view holding it. */
    private static void tap(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View root, Predicate<View> match) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (match.test(root)) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) root).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger drawn from right to left across the view. */
    private static void swipe(View view) {
        long down = SystemClock.uptimeMillis();
        int y = view.getHeight() / 2;
        int x = view.getWidth() * 9 / 10;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x - i * view.getWidth() * 7 / 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x - view.getWidth() * 7 / 10, y, 0));
    }
}
