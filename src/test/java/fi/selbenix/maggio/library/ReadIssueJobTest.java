package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.reader.IssueReadingActivity;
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
        AppLaunch.clickNearest(AppLaunch.firstVisible(library.getWindow().getDecorView(), text(ISSUE)));
        Intent signIn = AppLaunch.nextStartedOrFail(library);
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signIn).setup().get();
        ((EditText) login.findViewById(R.id.m_email)).setText("reader@example.com");
        ((EditText) login.findViewById(R.id.m_password)).setText("daily-reader-1");
        AppLaunch.visibleButton(login.getWindow().getDecorView(), "Sign In").performClick();
        // The result code and intent are read only after the login has finished.
        AppLaunch.loopUntil(login::isFinishing);
        // The login was built on its own, so its result is handed to the library by hand, as the
        // system does on return.
        shadowOf(library).receiveResult(signIn, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

        // Signed in, the issue downloads and opens in the reader at its first spread (pages 1 and 2).
        Intent reading = AppLaunch.nextStartedOrFail(library);
        assertEquals(IssueReadingActivity.class.getName(), reading.getComponent().getClassName());
        IssueReadingActivity reader = Robolectric.buildActivity(IssueReadingActivity.class, reading).setup().get();
        View page = reader.getWindow().getDecorView();
        // On the first spread pages 1 and 2 are drawn, so the count is 2; on page 3's spread it is
        // 1.
        AppLaunch.loopUntil(() -> AppLaunch.drawnPages(page) == 2);
        assertEquals(2, AppLaunch.drawnPages(page));
        assertTrue(AppLaunch.texts(page).contains(ISSUE + "  1/3"));
        launch.save(reader, "3-reader");

        // A swipe to the next spread (page 3), drawn frame by frame as the display would.
        AppLaunch.swipe(AppLaunch.firstVisible(page, v -> v instanceof ViewPager));
        // A frame is drawn on each poll, so the swipe's scroll moves on while waiting.
        AppLaunch.loopUntil(() -> AppLaunch.drawFrame(reader) && AppLaunch.texts(page).contains(ISSUE + "  3/3") && AppLaunch.drawnPages(page) == 1);
        assertTrue(AppLaunch.texts(page).contains(ISSUE + "  3/3"));
        assertEquals(1, AppLaunch.drawnPages(page));

        // The first visible ImageButton in the reader is taken to be the bookmark button.
        ImageButton bookmark = (ImageButton) AppLaunch.firstVisible(page, v -> v instanceof ImageButton);
        bookmark.performClick();
        AppLaunch.loopUntil(bookmark::isSelected);
        assertTrue("bookmark not added", bookmark.isSelected());
        launch.save(reader, "4-reader-bookmarked");
        reader.onBackPressed();
        assertTrue(reader.isFinishing());

        // A bookmark is listed as the issue title, a comma and its page, e.g. "Daily, 3 May 2024,
        // page 3".
        String bookmarkTitle = ISSUE + ", page 3";
        AppLaunch.clickNearest(AppLaunch.firstVisible(library.getWindow().getDecorView(), text("Bookmarks")));
        AppLaunch.loopUntil(() -> AppLaunch.drawFrame(library) && showsWithImage(library, bookmarkTitle));
        // A further 500 ms pass after the row shows, so the saved screen has the row fully faded
        // in.
        long fadedIn = System.currentTimeMillis() + 500;
        AppLaunch.loopUntil(() -> System.currentTimeMillis() > fadedIn);
        launch.save(library, "5-bookmarks");
        assertTrue(showsWithImage(library, bookmarkTitle));

        AppLaunch.clickNearest(AppLaunch.firstVisible(library.getWindow().getDecorView(), text("Downloads")));
        AppLaunch.loopUntil(() -> AppLaunch.drawFrame(library) && showsWithImage(library, ISSUE));
        launch.save(library, "6-downloads");
        assertTrue(showsWithImage(library, ISSUE));
    }

    private static Predicate<View> text(String text) {
        // The whole text must match, so text(ISSUE) does not match the bookmark row "Daily, 3 May
        // 2024, page 3".
        return v -> v instanceof TextView && text.equals(((TextView) v).getText().toString());
    }

    /** The tab page now on screen (the pager keeps its neighbours laid out beside it). */
    private static View shownTab(Activity activity) {
        // Of the laid-out tab pages, only the one on screen has its left edge at screen x 0.
        View tab = AppLaunch.firstVisible(activity.getWindow().getDecorView(),
                v -> v.getId() == R.id.m_card_view_wrapper && AppLaunch.screenLeft((View) v.getParent()) == 0);
        return tab != null ? (View) tab.getParent() : null;
    }

    /** The shown tab lists the title, and its images have loaded. */
    private static boolean showsWithImage(Activity activity, String title) {
        View tab = shownTab(activity);
        // This is true only if the tab has at least one image and every image holds a loaded
        // bitmap.
        return tab != null && AppLaunch.texts(tab).contains(title) && AppLaunch.firstVisible(tab, v -> v.getId() == R.id.m_image) != null
                && AppLaunch.firstVisible(tab, v -> v.getId() == R.id.m_image && !(((ImageView) v).getDrawable() instanceof BitmapDrawable)) == null;
    }
}
