package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.crosswords.PuzzleBoxTextView;
import fi.selbenix.maggio.reader.crosswords.PuzzleView;
import fi.selbenix.maggio.reader.crosswords.PuzzleViewModel;
import fi.selbenix.stubserver.LocalServer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The crossword on the third page of Weekly 18/2024: a holder of `weekly` signs in at the tap on
 * the issue, pages to the crossword, taps its first box and types on the keyboard. A wrong letter
 * is typed over, a sign the puzzle's input filter refuses leaves the box as it was, a tap on the
 * focused box turns the word down; the filled grid is there again when the reading screen is made anew.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CrosswordJobTest {
    private static final String ISSUE = "Weekly 18/2024";

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void crosswordFilledOnItsPageAndKept() throws Exception {
        AppLaunch launch = new AppLaunch();
        LibraryActivity library = launch.run();
        assertNotNull("no library, error " + launch.errorCode, library);

        // The paid weekly asks for sign-in; its holder signs in and the issue downloads and opens.
        AppLaunch.tap(cover(library));
        Intent signIn = AppLaunch.nextStarted(library);
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signIn).setup().get();
        ((EditText) login.findViewById(R.id.m_email)).setText("puzzler@example.com");
        ((EditText) login.findViewById(R.id.m_password)).setText("weekly-reader-1");
        AppLaunch.visibleButton(login.getWindow().getDecorView(), "Sign In").performClick();
        AppLaunch.loopUntil(login::isFinishing);
        shadowOf(library).receiveResult(signIn, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        ActivityController<IssueReadingActivity> reading = openReader(library);
        IssueReadingActivity reader = reading.get();
        View page = reader.getWindow().getDecorView();
        // Polls until the title bar shows the first of three pages, so the issue has downloaded
        // and opened.
        AppLaunch.loopUntil(() -> AppLaunch.texts(page).contains(ISSUE + "  1/3"));
        assertTrue(AppLaunch.texts(page).contains(ISSUE + "  1/3"));

        // The next spread is the crossword page; its grid takes taps.
        AppLaunch.swipe(AppLaunch.firstVisible(page, v -> v instanceof androidx.viewpager.widget.ViewPager));
        // settled() draws a frame on every poll, and the pager's scroll only moves on when frames
        // are drawn, so without it this wait would not end.
        AppLaunch.loopUntil(() -> settled(reader) && AppLaunch.texts(page).contains(ISSUE + "  3/3") && puzzle(page) != null);
        assertTrue(AppLaunch.texts(page).contains(ISSUE + "  3/3"));
        PuzzleView puzzle = puzzle(page);
        assertNotNull("no crossword on page 3", puzzle);
        launch.save(reader, "crossword-1-page");

        // 1 Across, "Pet that purrs": the keyboard comes up on the tapped box; typed "car" is wrong.
        tapBox(puzzle, "1");
        // The tap alone must raise the soft keyboard; nothing else here asks for it.
        assertTrue(shadowOf((InputMethodManager) reader.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        type(puzzle, "car");
        // filled() returns a TreeMap, so keys print in string order: a box "10" would print before
        // "2".
        assertEquals("{1=C, 2=A, 3=R}", filled(puzzle).toString());
        // After three letters the focus stays on box 3, the word's last box, rather than moving
        // on.
        assertEquals("3", shown(puzzle).getActiveBoxView().getId());
        launch.save(reader, "crossword-2-wrong");

        // At the word's end the cursor stays: the right letter is typed over the wrong one, and a
        // sign is refused by the puzzle's input filter.
        type(puzzle, "t");
        // The "?" goes through the same input connection; the expected map below shows box 3 still
        // holding T.
        type(puzzle, "?");
        assertEquals("{1=C, 2=A, 3=T}", filled(puzzle).toString());
        assertEquals("3", shown(puzzle).getActiveBoxView().getId());

        // 2 Down, "Pull along": a tap on the focused box turns the word down from it.
        tapBox(puzzle, "3");
        type(puzzle, "tow");
        // 1 Down, "Taxi", and 3 Across, "Front of a ship".
        tapBox(puzzle, "4");
        type(puzzle, "ab");
        tapBox(puzzle, "8");
        type(puzzle, "o");
        // Box 5 is in none of the typed words and stays empty, so eight boxes are filled.
        assertEquals("{1=C, 2=A, 3=T, 4=A, 6=O, 7=B, 8=O, 9=W}", filled(puzzle).toString());
        launch.save(reader, "crossword-3-filled");

        // The system makes the reading screen anew (as on a configuration change): it shows the
        // crossword page again, filled as it was left.
        IssueReadingActivity again = reading.recreate().get();
        View pageAgain = again.getWindow().getDecorView();
        // The letters come back after the view does, so the wait is for all eight of them and not
        // just for the puzzle.
        AppLaunch.loopUntil(() -> settled(again) && puzzle(pageAgain) != null && filled(puzzle(pageAgain)).size() == 8);
        assertTrue(AppLaunch.texts(pageAgain).contains(ISSUE + "  3/3"));
        assertEquals("{1=C, 2=A, 3=T, 4=A, 6=O, 7=B, 8=O, 9=W}", filled(puzzle(pageAgain)).toString());
        launch.save(again, "crossword-4-reopened");
    }

    private static ActivityController<IssueReadingActivity> openReader(LibraryActivity library) throws InterruptedException {
        Intent reading = AppLaunch.nextStarted(library);
        assertNotNull("no reader opened", reading);
        assertEquals(IssueReadingActivity.class.getName(), reading.getComponent().getClassName());
        return Robolectric.buildActivity(IssueReadingActivity.class, reading).setup();
    }

    /** The issue's cover in the library (its title sits under the bottom bar). */
    private static View cover(LibraryActivity library) {
        return ((View) AppLaunch.find(library.getWindow().getDecorView(), ISSUE).getParent()).findViewById(R.id.m_image);
    }

    /** The shown page's crossword, once laid out on the screen. */
    private static PuzzleView puzzle(View root) {
        return (PuzzleView) AppLaunch.firstVisible(root, v -> {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            // The pager keeps neighbouring pages laid out off screen; only a puzzle whose left
            // edge is inside the window is the shown one.
            return v instanceof PuzzleView && v.getWidth() > 0 && at[0] >= 0 && at[0] < root.getWidth();
        });
    }

    /** Draws the screen once, as the display does each frame (the pager scrolls and settles there). */
    private static boolean settled(android.app.Activity activity) {
        View decor = activity.getWindow().getDecorView();
        AppLaunch.drawFrame(decor);
        View pager = AppLaunch.firstVisible(decor, v -> v instanceof androidx.viewpager.widget.ViewPager);
        // Settled means scrolled by whole page widths: scrollX 2160 with width 1080 is page index
        // 2, and a mid-swipe value leaves a remainder.
        return pager != null && pager.getScrollX() % pager.getWidth() == 0;
    }

    /** The state the puzzle view draws: its boxes, letters and focus. */
    private static PuzzleViewModel shown(PuzzleView puzzle) throws ReflectiveOperationException {
        // The private field is read by name; renaming viewModel in PuzzleView breaks every helper
        // that goes through shown().
        Field field = PuzzleView.class.getDeclaredField("viewModel");
        field.setAccessible(true);
        return (PuzzleViewModel) field.get(puzzle);
    }

    /** The filled boxes, by box id. */
    private static Map<String, String> filled(PuzzleView puzzle) {
        Map<String, String> filled = new TreeMap<>();
        try {
            shown(puzzle).fillState().forEach((id, letter) -> {
                // Empty strings mark unfilled boxes and are left out, so size() counts typed
                // letters only.
                if (!letter.isEmpty()) {
                    filled.put(id, letter);
                }
            });
        } catch (ReflectiveOperationException e) {
            // Rethrown unchecked so that filled() can be used inside loopUntil conditions.
            throw new AssertionError(e);
        }
        return filled;
    }

    /** A finger's tap on the middle of the box, through the window's touch dispatch. */
    private static void tapBox(PuzzleView puzzle, String id) throws Exception {
        Rect box = shown(puzzle).getBoxViewModels().get(id).getRect();
        View container = (View) puzzle.getParent();
        int[] at = new int[2];
        container.getLocationInWindow(at);
        // Box rects are in the container's coordinates and are scaled by its scale: with the
        // container at x 0 and scale 2, a box centred at 50 lands at x 100.
        float x = at[0] + box.exactCenterX() * container.getScaleX();
        float y = at[1] + box.exactCenterY() * container.getScaleY();
        long now = SystemClock.uptimeMillis();
        View decor = puzzle.getRootView();
        // Both events share one down time, and the up comes 50 ms later, well under the long-press
        // timeout, so the view sees a tap.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // Every tap must leave the tapped box focused, so a tap that misses its box fails here.
        assertEquals(id, shown(puzzle).getActiveBoxView().getId());
    }

    /** Types the text as the soft keyboard does, one key at a time, into the puzzle's input field. */
    private static void type(PuzzleView puzzle, String text) throws InterruptedException {
        EditText field = (EditText) AppLaunch.firstVisible(puzzle, v -> v instanceof PuzzleBoxTextView);
        // Text is committed through the field's own input connection, as the soft keyboard does,
        // so it passes the field's filters.
        InputConnection keyboard = field.onCreateInputConnection(new EditorInfo());
        for (char c : text.toCharArray()) {
            keyboard.commitText(String.valueOf(c), 1);
            // Each key is let through before the next, so the puzzle can move the focus between
            // letters.
            idle();
        }
    }

    /** A moment for the main looper and the puzzle's file thread. */
    private static void idle() throws InterruptedException {
        // Waits 100 ms of wall-clock time while loopUntil keeps running the main looper.
        long until = System.currentTimeMillis() + 100;
        AppLaunch.loopUntil(() -> System.currentTimeMillis() > until);
    }
}
