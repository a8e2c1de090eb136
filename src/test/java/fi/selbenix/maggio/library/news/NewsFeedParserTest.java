/*
 * Parses a fixed feed text of four items, then checks which items survive, which are visible, how
 * articles, ads and child articles are typed, which raw JSON values are kept, and that a content
 * hash is produced. A feed that has a section but no articles key is expected to throw.
 */
package fi.selbenix.maggio.library.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import fi.selbenix.maggio.library.news.banner.NewsBannerAd;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedParserTest {
    /**
     * The four items are a full article with one child, an ad, an item whose id is not a UUID, and
     * an article with style "none".
     */
    private static final String FEED = "{\"section\":{\"name\":\"Front\"},\"articles\":["
            + "{\"id\":\"11111111-1111-1111-1111-111111111111\",\"publisher_id\":\"p1\",\"title\":\"First\","
            + "\"list_layout_style\":\"big\",\"date\":\"2023-05-05T10:20:30Z\",\"custom_field\":\"kept\","
            + "\"content_html_document\":\"<p>body</p>\","
            + "\"children\":[{\"id\":\"44444444-4444-4444-4444-444444444444\",\"publisher_id\":\"p4\",\"layout\":\"small\"}]},"
            + "{\"id\":\"22222222-2222-2222-2222-222222222222\",\"list_layout_style\":\"ad\",\"ad_provider\":\"richie\","
            + "\"ad_data\":{\"slot\":1}},"
            + "{\"id\":\"not-a-uuid\",\"publisher_id\":\"p3\",\"list_layout_style\":\"big\"},"
            + "{\"id\":\"55555555-5555-5555-5555-555555555555\",\"publisher_id\":\"p5\",\"list_layout_style\":\"none\"}"
            + "]}";

    @Test
    public void parsesArticlesAndAdsAndDropsInvalidItems() throws Exception {
        NewsFeed feed = NewsFeedParser.INSTANCE.parseNewsFeed(FEED);

        // the item with a bad id is dropped; the article styled "none" is kept but not shown
        assertEquals(3, feed.getItems().length);
        // Of the 3 kept items, the "none" article is hidden, which leaves 2 visible items.
        assertEquals(2, feed.getVisibleItems().length);
        // The articles are the first item and the "none" one, and the ad does not count, so there
        // are 2.
        assertEquals(2, feed.getArticles().length);

        NewsArticle first = feed.getArticles()[0];
        assertEquals("First", first.title);
        assertEquals("<p>body</p>", first.getContentHTMLDocument());
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.setTime(first.date);
        // The time 10:20:30Z is read in a UTC calendar, so the hour is 10 whatever the machine's
        // time zone is.
        assertEquals(10, date.get(Calendar.HOUR_OF_DAY));
        // untyped JSON values are kept, heavy fields are not
        assertEquals("kept", first.getRawValues().get("custom_field"));
        assertNull(first.getRawValues().get("content_html_document"));
        assertEquals("p4", first.getChildren().get(0).getPublisherId());

        // Order is kept after dropping, so the ad, which was the second item, is still at index 1.
        NewsBannerAd ad = (NewsBannerAd) feed.getItems()[1];
        assertEquals(NewsItem.NewsItemType.AD, ad.getItemType());
        assertEquals("{\"slot\":1}", ad.getAdData());
        assertNotNull(feed.getSection());
        // The hash is checked only as 32 lowercase hexadecimal characters, not as a particular
        // value.
        assertTrue(feed.getContentHash().matches("[0-9a-f]{32}"));
    }

    @Test
    public void feedWithoutArticlesOrAssetIsRejected() {
        // Exception.class accepts any thrown exception type.
        assertThrows(Exception.class, () -> NewsFeedParser.INSTANCE.parseNewsFeed("{\"section\":{\"name\":\"Front\"}}"));
    }
}
