package fi.selbenix.maggio.library.news;

import static org.junit.Assert.assertEquals;

import fi.selbenix.common.Helpers;

import java.io.File;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The feed filter script (news config's feed_filter_function), run through the Duktape stand-in:
 * the feed cache applies it to the stored response on every load, so the list shows the filtered
 * feed; a failing script or a feed without id leaves the feed as it came.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedFilterScriptTest {
    /**
     * Two articles in different sections, so filtering by feed id "news" keeps only the second
     * one, from publisher p2.
     */
    private static final String FEED = "{\"articles\":["
            + "{\"id\":\"11111111-1111-1111-1111-111111111111\",\"publisher_id\":\"p1\",\"section\":\"sports\",\"list_layout_style\":\"big\"},"
            + "{\"id\":\"22222222-2222-2222-2222-222222222222\",\"publisher_id\":\"p2\",\"section\":\"news\",\"list_layout_style\":\"big\"}]}";
    /**
     * Keeps only the articles whose section equals the feed id, which the cache passes as the
     * first argument.
     */
    private static final String FILTER = "function filter(id, feed, context) {"
            + "  feed.articles = feed.articles.filter(function (a) { return a.section === id; });"
            + "  return feed; }";
    /**
     * Runs each task on the calling thread, so save and load have finished before any assertion.
     */
    private static final Executor NOW = Runnable::run;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Stores FEED as the downloader does, then loads it back through a cache with the given filter. */
    private NewsFeedCache load(FeedTransformer transformer, String feedId) throws Exception {
        // Each feed id gets its own file, so the two loads in one test never read each other's
        // stored feed.
        String path = new File(folder.getRoot(), "feed-" + feedId).getPath();
        // The writing cache has no transformer, so the file holds the raw two-article feed.
        new NewsFeedCache("http://127.0.0.1/feed", path, NOW, null, feedId)
                .save(NewsFeedParser.INSTANCE.parseNewsFeed(FEED), FEED, FEED, "e1");
        // A second cache on the same file, now with the filter, so the filtering happens on load
        // and not on save.
        NewsFeedCache cache = new NewsFeedCache("http://127.0.0.1/feed", path, NOW, transformer, feedId);
        cache.load(NOW, () -> kotlin.Unit.INSTANCE);
        return cache;
    }

    @Test
    public void cachedFeedIsFilteredForItsFeedId() throws Exception {
        NewsFeedCache cache = load(new FeedTransformer(FILTER), "news");

        // Filtering rewrites the feed but keeps the etag of the stored response.
        assertEquals("e1", cache.getCachedResponseEtag());
        NewsArticle[] articles = cache.getCachedFeed().getArticles();
        assertEquals(1, articles.length);
        assertEquals("p2", articles[0].getPublisherId());
        // the filtered text is what the feed's content file holds for the article views
        JSONObject stored = new JSONObject(Helpers.loadStringFromDisk(new File(cache.getCachedFeed().getContentFilePath())));
        assertEquals(1, stored.getJSONArray("articles").length());
    }

    @Test
    public void failingScriptOrNoFeedIdKeepsTheFeed() throws Exception {
        assertEquals(2, load(new FeedTransformer("function filter() { throw new Error('no'); }"), "a")
                .getCachedFeed().getArticles().length);
        // a filter that returns no feed
        assertEquals(2, load(new FeedTransformer("function filter() { return null; }"), "b").getCachedFeed().getArticles().length);
        // With no feed id the script is not applied, and the very same text comes back.
        assertEquals(FEED, new FeedTransformer(FILTER).transform(FEED, null));
    }

    @Test
    public void articleFilterRunsOnlyWhenTheScriptDefinesIt() throws Exception {
        String article = "{\"id\":\"1\",\"title\":\"t\"}";
        FeedTransformer withArticleFilter = new FeedTransformer(FILTER
                + " function filterArticle(article, context) { article.title = 'T'; return article; }");

        // The script defines filterArticle, so the article is passed through it.
        assertEquals("T", new JSONObject(withArticleFilter.transformArticle(article)).getString("title"));
        // This script has no filterArticle, so the article text comes back unchanged.
        assertEquals(article, new FeedTransformer(FILTER).transformArticle(article));
    }
}
