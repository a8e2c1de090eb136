package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import fi.selbenix.maggio.library.localnews.LocalNews3000Fragment;
import fi.selbenix.maggio.library.localnews.LocalNewsEditorJavascriptInterface;
import fi.selbenix.maggio.library.news.News3000Fragment;
import fi.selbenix.maggio.library.news.NewsArticleFragment;
import fi.selbenix.maggio.library.news.NewsSectionFragment;
import fi.selbenix.maggio.library.news.PhotoGalleryFragment;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.stubserver.LocalServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The news jobs past the feed, from the launched library with the news-local.json overlay: a
 * section front opened from a feed item's section label and an article opened from it, the
 * article's photo gallery (and an image in no gallery opened outside), a share through the
 * chooser with its report, the editable "My news" feed, a pull to refresh that shows changed
 * titles, and offline: the feed stays, refresh says so, the open article is still served.
 * Robolectric runs no JavaScript and no view animation: the test does the page's part (its link
 * taps and bridge messages) and the refresh layout's (its listener at the end of the drag). The
 * stand-in serves a copy of its data, so that the newsroom can change a title.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsExtrasJobTest {
    private static final File DATA = new File("target/news-extras-data");
    private static final String GALLERY = "The new bridge in pictures";
    private static final String BRIDGE = "Harbour bridge opens to walkers and cyclists";
    private static final String TRAMS = "Works slow the east line trams";
    private static final String DERBY = "Late goal decides the derby";
    private static final String WEATHER = "Warm weekend ahead";
    private static final String CHOIR = "Youth choir wins the spring music prize";
    private static final String EMPTY_PAGE = "You have not chosen any sections yet";
    private static final String EDITOR_PAGE = "Choose your sections";

    @BeforeClass
    public static void startServer() throws Exception {
        Path from = new File("../stubs/server/data").getCanonicalFile().toPath();
        // Files.walk lists a directory before its contents, so each directory exists before its
        // files are copied. REPLACE_EXISTING lets a rerun overwrite the copy from the last run.
        // The test rewrites news.json in this copy only.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = DATA.toPath().resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // This is set before the server starts, so the server serves the copy in DATA.
        System.setProperty("stubserver.data", DATA.getAbsolutePath());
        LocalServer.start("news-local.json");
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void sectionFrontGalleryShareLocalFeedRefreshAndOffline() throws Exception {
        AppLaunch launch = new AppLaunch();
        LibraryActivity library = launch.run();
        View decor = library.getWindow().getDecorView();
        View tabs = decor.findViewById(R.id.m_bottom_navigation_bar);
        String server = LocalServer.start().getBaseUrl();
        tabs.findViewById(1).performClick();
        AppLaunch.loopUntil(() -> AppLaunch.find(decor, BRIDGE) != null);

        // Section fronts: the section label of a City story lists the City stories, newest first.
        AppLaunch.tap(AppLaunch.itemLabel(AppLaunch.find(decor, BRIDGE), "City"));
        AppLaunch.loopUntil(() -> texts(library, NewsSectionFragment.class).contains(TRAMS));
        List<String> city = texts(library, NewsSectionFragment.class);
        launch.save(library, "extras-1-section");
        // indexOf gives -1 for absent text, so GALLERY is required first. The chain then fixes
        // newest-first order, and DERBY's absence shows that only City stories are listed.
        assertTrue(city.toString(), city.indexOf(GALLERY) >= 0 && city.indexOf(GALLERY) < city.indexOf(BRIDGE)
                && city.indexOf(BRIDGE) < city.indexOf(TRAMS) && !city.contains(DERBY));

        // An article opened from the section front, its page served by the app's article server.
        AppLaunch.tap(AppLaunch.find(view(library, NewsSectionFragment.class), GALLERY));
        AppLaunch.loopUntil(() -> page(library) != null);
        WebView article = page(library);
        String articleUrl = shadowOf(article).getLastLoadedUrl();
        String html = read(articleUrl);
        launch.save(library, "extras-2-article");
        assertTrue(html, html.contains("<h1>" + GALLERY + "</h1>") && html.contains("href=\"gallery/bridge-noon.jpg\""));

        // The gallery: the page's link to a gallery photo opens it at that photo; a swipe to the next.
        shadowOf(article).getWebViewClient().shouldOverrideUrlLoading(article, articleUrl + "gallery/bridge-noon.jpg");
        AppLaunch.loopUntil(() -> texts(library, PhotoGalleryFragment.class).contains("2/3"));
        assertTrue(texts(library, PhotoGalleryFragment.class).contains("Noon: the cyclists' lane"));
        ViewPager photos = view(library, PhotoGalleryFragment.class).findViewById(R.id.m_photo_gallery_view_pager);
        photos.beginFakeDrag();
        // A drag of 60% of the width towards the next photo. The wait below decides where the
        // pager settled.
        photos.fakeDragBy(-photos.getWidth() * 0.6f);
        photos.endFakeDrag();
        AppLaunch.loopUntil(() -> AppLaunch.drawFrame(decor) && texts(library, PhotoGalleryFragment.class).contains("3/3") && photosLoaded(photos)
                && photos.getScrollX() % photos.getWidth() == 0);
        // Frames go on being drawn for another 500 ms of wall-clock time before the screenshot.
        long fadedIn = System.currentTimeMillis() + 500;
        AppLaunch.loopUntil(() -> AppLaunch.drawFrame(decor) && System.currentTimeMillis() > fadedIn);
        launch.save(library, "extras-3-gallery");
        assertEquals(2, photos.getCurrentItem());
        assertTrue(photosLoaded(photos));
        AppLaunch.tap(AppLaunch.find(view(library, PhotoGalleryFragment.class), "Close"));
        AppLaunch.loopUntil(() -> view(library, PhotoGalleryFragment.class) == null);
        assertNull(view(library, PhotoGalleryFragment.class));
        // Opened again, the gallery lets the phone rotate; left with the system's back, the phone is
        // held upright again once the gallery has slid out (the test ends its slide-out animation).
        shadowOf(article).getWebViewClient().shouldOverrideUrlLoading(article, articleUrl + "gallery/bridge-noon.jpg");
        AppLaunch.loopUntil(() -> texts(library, PhotoGalleryFragment.class).contains("2/3"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, library.getRequestedOrientation());
        List<Fragment> galleries = new ArrayList<>();
        // The last match is the newest gallery, the same choice view() makes.
        fragments(library.getSupportFragmentManager(), PhotoGalleryFragment.class, galleries);
        Fragment gallery = galleries.get(galleries.size() - 1);
        View galleryView = gallery.getView();
        library.getOnBackPressedDispatcher().onBackPressed();
        AppLaunch.loopUntil(() -> galleryView.getAnimation() != null);
        Animation slideOut = galleryView.getAnimation();
        // Robolectric never ends the slide-out, so its end is called on the listener taken from
        // Animation's private mListener field. The field name belongs to the framework class and
        // may differ between platform levels. Without this call the fragment stays and the
        // orientation never goes back to portrait.
        Field animationListener = Animation.class.getDeclaredField("mListener");
        animationListener.setAccessible(true);
        ((Animation.AnimationListener) animationListener.get(slideOut)).onAnimationEnd(slideOut);
        AppLaunch.loopUntil(() -> gallery.getActivity() == null);
        assertNull(gallery.getActivity());
        // Portrait comes back only after the gallery has left its activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, library.getRequestedOrientation());

        // An image in no gallery opens outside the app.
        while (shadowOf(library).getNextStartedActivity() != null) {
            // Only what the next step starts counts.
        }
        shadowOf(article).getWebViewClient().shouldOverrideUrlLoading(article, server + "/news/v1/images/selbenix-1001.jpg");
        // The intent is read without looping, so it must be started within the
        // shouldOverrideUrlLoading call.
        Intent outside = shadowOf(library).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(server + "/news/v1/images/selbenix-1001.jpg", outside.getDataString());
        assertNull(view(library, PhotoGalleryFragment.class));

        // Share: the top bar's button brings up the chooser with the article's link; the chooser
        // reports the chosen app back, and the app reports the share with that app's name.
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = mail.packageName;
        mail.applicationInfo.nonLocalizedLabel = "Mail";
        shadowOf(library.getPackageManager()).installPackage(mail);
        Intent chooser = share(library);
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(GALLERY + " " + server + "/news/v1/articles/selbenix-1010", sent.getStringExtra(Intent.EXTRA_TEXT));
        IntentSender chosen = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // No chooser is shown here. The test sends what it would report: the chosen component,
        // through the sender the app put in the chooser intent.
        chosen.sendIntent(library, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.example.mail", "com.example.mail.ComposeActivity")), null, null);
        // The report is read from the server's event list, and the loop waits until the share
        // event has arrived.
        AppLaunch.loopUntil(() -> read(server + "/analytics/v1/events").contains("Share sheet: share article"));
        assertTrue(read(server + "/analytics/v1/events").contains("\"sharing_service\":\"Mail\""));

        // A second section front, from the Sports story's label.
        back(library, NewsArticleFragment.class);
        back(library, NewsSectionFragment.class);
        AppLaunch.tap(AppLaunch.itemLabel(AppLaunch.find(decor, DERBY), "Sports"));
        AppLaunch.loopUntil(() -> texts(library, NewsSectionFragment.class).contains(DERBY));
        assertFalse(texts(library, NewsSectionFragment.class).contains(BRIDGE));
        back(library, NewsSectionFragment.class);

        // My news: no sections chosen yet, so its empty page; its link opens the editor.
        tabs.findViewById(4).performClick();
        AppLaunch.loopUntil(() -> AppLaunch.pageLoaded(decor, EMPTY_PAGE));
        launch.save(library, "extras-4-my-news-empty");
        assertTrue(AppLaunch.pageLoaded(decor, EMPTY_PAGE));
        WebView editor = pageLink(decor, "maggio-callback:///local_feed_editor", EDITOR_PAGE);
        // A bridge message of a name the app does not know is ignored: closing leaves no sections.
        postMessage(editor, "{\"name\": \"save_feed_list\", \"payload\": {\"feed_id_list\": [\"city\"]}}");
        pageLink(decor, "maggio-callback:///skip-screen", EMPTY_PAGE);
        assertFalse(AppLaunch.pageLoaded(decor, EDITOR_PAGE));
        // City and Sports chosen and saved through the bridge: their stories merged, newest first.
        editor = pageLink(decor, "maggio-callback:///local_feed_editor", EDITOR_PAGE);
        postMessage(editor, "{\"name\": \"save_local_feed_id_list\", \"payload\": {\"feed_id_list\": [\"city\", \"sports\"]}}");
        // null skips the page wait, because the caller waits for the feed's stories instead.
        pageLink(decor, "maggio-callback:///skip-screen", null);
        AppLaunch.loopUntil(() -> texts(library, LocalNews3000Fragment.class).contains(DERBY));
        List<String> mine = texts(library, LocalNews3000Fragment.class);
        launch.save(library, "extras-5-my-news");
        // The two sections are merged into one newest-first list, and Culture's story is absent.
        assertTrue(mine.toString(), mine.indexOf(GALLERY) >= 0 && mine.indexOf(GALLERY) < mine.indexOf(BRIDGE)
                && mine.indexOf(BRIDGE) < mine.indexOf(DERBY) && mine.indexOf(DERBY) < mine.indexOf(TRAMS) && !mine.contains(CHOIR));
        // Edit: Culture alone.
        AppLaunch.tap(AppLaunch.find(view(library, LocalNews3000Fragment.class), "Edit"));
        AppLaunch.loopUntil(() -> AppLaunch.pageLoaded(decor, EDITOR_PAGE));
        // The editor page is found inside the fragment's view, where the Edit tap opened it.
        postMessage(page(view(library, LocalNews3000Fragment.class)), "{\"name\": \"save_local_feed_id_list\", \"payload\": {\"feed_id_list\": [\"culture\"]}}");
        pageLink(decor, "maggio-callback:///skip-screen", null);
        AppLaunch.loopUntil(() -> texts(library, LocalNews3000Fragment.class).contains(CHOIR));
        assertFalse(texts(library, LocalNews3000Fragment.class).contains(GALLERY));

        // Pull to refresh on the News tab after the newsroom changed two titles.
        tabs.findViewById(1).performClick();
        AppLaunch.loopUntil(() -> texts(library, News3000Fragment.class).contains(DERBY));
        Path news = DATA.toPath().resolve("news.json");
        // Only the quoted, exact titles are replaced in the copy the server reads, so any other
        // text that holds them stays as it was.
        Files.writeString(news, Files.readString(news).replace("\"" + WEATHER + "\"", "\"Storms end the warm weekend\"")
                .replace("\"" + TRAMS + "\"", "\"East line trams back on time\""));
        refresh(library);
        AppLaunch.loopUntil(() -> texts(library, News3000Fragment.class).contains("East line trams back on time"));
        List<String> refreshed = texts(library, News3000Fragment.class);
        // The changed title is scrolled into view for the screenshot. The texts were already taken
        // above.
        scrollTo(AppLaunch.find(view(library, News3000Fragment.class), "Storms end the warm weekend"));
        launch.save(library, "extras-6-refreshed");
        assertTrue(refreshed.toString(), refreshed.contains("Storms end the warm weekend") && refreshed.contains("East line trams back on time")
                && !refreshed.contains(WEATHER) && !refreshed.contains(TRAMS));

        // A second share, then offline (the stand-in stopped, the network gone): the open article
        // is still served, and back on the feed it stays while a refresh says there is no connection.
        scrollTo(AppLaunch.find(view(library, News3000Fragment.class), DERBY));
        AppLaunch.tap(AppLaunch.find(view(library, News3000Fragment.class), DERBY));
        AppLaunch.loopUntil(() -> page(library) != null);
        String derbyUrl = shadowOf(page(library)).getLastLoadedUrl();
        assertTrue(read(derbyUrl).contains("<h1>" + DERBY + "</h1>"));
        sent = share(library).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(DERBY + " " + server + "/news/v1/articles/selbenix-1002", sent.getStringExtra(Intent.EXTRA_TEXT));
        // The server is stopped before the network is taken away. The network is marked absent in
        // the ConnectivityManager shadow and also announced by the CONNECTIVITY_ACTION broadcast,
        // so a check of either kind sees the app offline.
        LocalServer.stop();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // With the server stopped, this read is answered by the app's own article server alone.
        String offline = read(derbyUrl);
        assertTrue(offline, offline.contains("The winning goal came in the 93rd minute from a corner."));
        back(library, NewsArticleFragment.class);
        refresh(library);
        AppLaunch.loopUntil(() -> "No internet connection.".equals(ShadowToast.getTextOfLatestToast()));
        launch.save(library, "extras-7-offline");
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(library, News3000Fragment.class).containsAll(List.of(BRIDGE, DERBY, "East line trams back on time")));
    }

    /** Back from the shown fragment of the type, until its view has left the screen. */
    private static void back(LibraryActivity library, Class<? extends Fragment> type) throws InterruptedException {
        View shown = view(library, type);
        library.getOnBackPressedDispatcher().onBackPressed();
        // Back is done once the fragment's view is detached from the window.
        AppLaunch.loopUntil(() -> !shown.isAttachedToWindow());
        assertFalse(type.getSimpleName(), shown.isAttachedToWindow());
    }

    /** A finger's scroll of the feed until the view is near its top. */
    private static void scrollTo(View view) throws InterruptedException {
        View scroll = view;
        // Precondition: the view lies inside a NestedScrollView. Otherwise the walk reaches the
        // root, whose parent is not a View, and the cast throws.
        while (!(scroll instanceof NestedScrollView)) {
            scroll = (View) scroll.getParent();
        }
        int[] at = new int[2];
        int[] top = new int[2];
        view.getLocationInWindow(at);
        scroll.getLocationInWindow(top);
        // The view ends one view-height below the scroll's top. For example, a view at 900, a top
        // at 100 and a height of 120 give scrollBy 680, which leaves the view at 220.
        scroll.scrollBy(0, at[1] - top[1] - view.getHeight());
        View scrolled = scroll;
        AppLaunch.loopUntil(() -> AppLaunch.drawFrame(scrolled.getRootView()));
    }

    /** Taps the open article's share button; the activity it starts (the chooser). */
    private static Intent share(LibraryActivity library) throws InterruptedException {
        while (shadowOf(library).getNextStartedActivity() != null) {
            // Only what the share starts counts.
        }
        AppLaunch.tap(view(library, NewsArticleFragment.class).findViewById(R.id.m_articles_top_scroll_bar_share_article_button));
        Intent[] started = new Intent[1];
        AppLaunch.loopUntil(() -> (started[0] = shadowOf(library).getNextStartedActivity()) != null);
        assertNotNull("no chooser", started[0]);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        return started[0];
    }

    /** What the refresh layout does at the end of a pull: it calls its refresh listener. */
    private static void refresh(LibraryActivity library) throws Exception {
        List<SwipeRefreshLayout> layouts = new ArrayList<>();
        collect(view(library, News3000Fragment.class), SwipeRefreshLayout.class, layouts);
        // The listener sits in a private field of SwipeRefreshLayout. The first shown layout in
        // the News view is used, and get(0) throws when none is shown.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layouts.get(0))).onRefresh();
    }

    /** The page's part: a tap on its link (the web view asks its client), until a page with the text shows. */
    private static WebView pageLink(View decor, String link, String text) throws InterruptedException {
        WebView page = page(decor);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
        if (text != null) {
            AppLaunch.loopUntil(() -> AppLaunch.pageLoaded(decor, text));
            assertTrue(text, AppLaunch.pageLoaded(decor, text));
        }
        return page(decor);
    }

    /**
     * The page's message through the object it reaches as window.RichieAndroidPaywallJSI, handed on
     * to the main thread before the page's next step.
     */
    private static void postMessage(WebView page, String json) {
        ((LocalNewsEditorJavascriptInterface) shadowOf(page).getJavascriptInterface("RichieAndroidPaywallJSI")).postMessage(json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every photo page of the gallery shows its image. */
    private static boolean photosLoaded(ViewPager pager) {
        List<ImageView> images = new ArrayList<>();
        collect(pager, ImageView.class, images);
        return !images.isEmpty() && images.stream().allMatch(i -> i.getDrawable() instanceof BitmapDrawable);
    }

    /** The shown article page of the open article reader, once its URL is loaded. */
    private static WebView page(LibraryActivity library) {
        View reader = view(library, NewsArticleFragment.class);
        WebView page = reader == null ? null : page(reader);
        return page != null && shadowOf(page).getLastLoadedUrl() != null ? page : null;
    }

    private static WebView page(View view) {
        List<WebView> pages = new ArrayList<>();
        collect(view, WebView.class, pages);
        return pages.isEmpty() ? null : pages.get(0);
    }

    private static List<String> texts(LibraryActivity library, Class<? extends Fragment> type) {
        View view = view(library, type);
        return view == null ? List.of() : AppLaunch.texts(view);
    }

    /** The view of the last shown fragment of the type, or null. */
    private static View view(LibraryActivity library, Class<? extends Fragment> type) {
        List<Fragment> found = new ArrayList<>();
        fragments(library.getSupportFragmentManager(), type, found);
        // fragments() adds a parent before its children and keeps the manager's order. The last
        // match is therefore the most nested or latest-added one.
        return found.isEmpty() ? null : found.get(found.size() - 1).getView();
    }

    private static void fragments(FragmentManager manager, Class<? extends Fragment> type, List<Fragment> out) {
        for (Fragment fragment : manager.getFragments()) {
            // Only added fragments whose views are shown count, so one left behind on the back
            // stack is skipped.
            if (type.isInstance(fragment) && fragment.isAdded() && fragment.getView() != null && fragment.getView().isShown()) {
                out.add(fragment);
            }
            fragments(fragment.getChildFragmentManager(), type, out);
        }
    }

    private static <T> void collect(View view, Class<T> type, List<T> out) {
        // Recursion goes on under hidden views. isShown, which checks every ancestor, keeps their
        // descendants out.
        if (type.isInstance(view) && view.isShown()) {
            out.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }

    /** A GET on its own thread while the main looper runs (the app's article server asks the stand-in on its own). */
    private static String read(String url) {
        String[] text = new String[1];
        new Thread(() -> {
            try {
                text[0] = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                // A failed read returns the exception's text, so it shows in the caller's
                // assertion message, and text[0] is set whether the read succeeds or fails.
                text[0] = e.toString();
            }
        }).start();
        try {
            AppLaunch.loopUntil(() -> text[0] != null);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return text[0];
    }
}
