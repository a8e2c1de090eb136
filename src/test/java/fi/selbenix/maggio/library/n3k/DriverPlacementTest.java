/*
 * Lays out a three-article feed with the n3k Driver and checks the frames it returns. The layout
 * spec is JSON built by string helpers and read with Gson once GsonSetupKt has registered its type
 * adapters. The feed comes from NewsFeedParser, the driver from DriverFactory with stub assets,
 * light mode, scale 1.0 and a 600 by 800 view, and Driver.process returns the placed items grouped
 * into rows.
 */
package fi.selbenix.maggio.library.n3k;

import static org.junit.Assert.assertEquals;

import com.google.gson.GsonBuilder;

import fi.selbenix.common.appconfig.n3k.GsonSetupKt;
import fi.selbenix.common.appconfig.n3k.LayoutSpecification;
import fi.selbenix.maggio.library.news.NewsFeed;
import fi.selbenix.maggio.library.news.NewsFeedParser;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriverPlacementTest {
    /**
     * A condition referring to the name "true", used wherever a layout should always match: the
     * fallback article layout and the screen layout.
     */
    private static final String TRUE = "{\"atom\":{\"ref\":{\"name\":\"true\"}}}";

    /**
     * Wraps a number atom; Java's double formatting writes 280 as 280.0 in the JSON.
     */
    private static String num(double n) {
        return "{\"atom\":{\"number\":" + n + "}}";
    }

    // Articles in the "card" style float left in one column; others span the whole width. Each
    // box holds one rectangle of the given height.
    private static final String SPEC = "{\"enable\":true,"
            + "\"articleLayouts\":["
            + layout("{\"operation\":{\"operator\":\"==\",\"operands\":[{\"atom\":{\"ref\":{\"name\":\"self\",\"specifier\":{\"name\":[\"article\",false,{\"name\":[\"list_layout_style\",false]}]}}}},{\"atom\":{\"string\":\"card\"}}]}}",
                "\"float\":\"left\",\"columnSpan\":" + num(1) + ",\"width\":" + num(280), 100)
            + "," + layout(TRUE, "\"columnSpan\":" + num(0), 50)
            + "],"
            + "\"fragmentLayouts\":[],\"titleLayouts\":[],\"bannerLayouts\":[],\"colors\":[],\"fonts\":[],"
            + "\"textStyles\":{},\"conditionalDateFormats\":{},\"bindings\":[],\"templates\":[],"
            + "\"layoutModifiers\":{\"forceUniformHeight\":[],\"forceUniformHeightInCarousel\":false},"
            + "\"screenLayouts\":[{\"conditional\":" + TRUE + ",\"content\":{\"columns\":{\"width\":" + num(280)
            + ",\"separator\":" + num(20) + ",\"sides\":" + num(10) + "}}}]}";

    /**
     * One article layout entry: its condition, its own placement fields, and content holding a
     * single rectangle 20 wide and the given height, which becomes the item's frame height (100
     * for cards, 50 for the wide layout).
     */
    private static String layout(String conditional, String fields, int height) {
        return "{\"conditional\":" + conditional + ",\"content\":{" + fields
                + ",\"bindings\":[],\"squeezeOrder\":[],\"content\":{\"content\":[{\"rectangle\":{\"height\":" + num(height)
                + ",\"width\":" + num(20) + "}}]}}}";
    }

    /**
     * Article JSON with the given layout style; the publisher id is built from the id's first
     * character, e.g. "p-1".
     */
    private static String article(String uuid, String style) {
        return "{\"id\":\"" + uuid + "\",\"publisher_id\":\"p-" + uuid.charAt(0) + "\",\"title\":\"t\",\"list_layout_style\":\"" + style + "\"}";
    }

    @Test
    public void cardsShareARowInTwoColumnsAndAWideItemStartsTheNextRow() throws Exception {
        GsonBuilder builder = new GsonBuilder();
        GsonSetupKt.registerTypeAdapters(builder);
        // Type adapters must be registered before create, or the spec's polymorphic parts cannot
        // be read.
        LayoutSpecification spec = builder.create().fromJson(SPEC, LayoutSpecification.class);
        NewsFeed feed = NewsFeedParser.INSTANCE.parseNewsFeed("{\"articles\":["
                + article("11111111-1111-1111-1111-111111111111", "card") + ","
                + article("22222222-2222-2222-2222-222222222222", "card") + ","
                + article("33333333-3333-3333-3333-333333333333", "wide") + "]}");

        DriverFactory factory = new DriverFactory(article -> "date", Date::new, new TypefaceMetrics(), new SavedArticles());
        // Every asset lookup returns null, which is enough because the layouts draw only
        // rectangles.
        AssetAccess assets = new AssetAccess(name -> null, name -> null, name -> null);
        // A 600 by 800 frame at the origin, light mode, scale 1.0.
        ViewInfo viewInfo = new ViewInfo(ColorMode.LIGHT, 1.0, new LayoutRect(0.0, 0.0, 600.0, 800.0));
        Driver driver = factory.makeDriver(assets, spec, new StylingLog(true), new FeedSectionInfo(null), 1.0, viewInfo);

        List<List<ListPositionedItem>> rows = driver.process(feed.getVisibleItems(), spec);

        // 600 wide with 280 wide columns, 20 apart and 10 from the sides: two columns
        assertEquals(2, rows.size());
        // Both cards land in the first row, one per column.
        assertEquals(2, rows.get(0).size());
        // The first card starts at the side inset of 10.
        assertFrame(10, 0, 280, 100, rows.get(0).get(0));
        // The second card starts at 10 + 280 + 20 = 310 and ends at 590, leaving the 10 inset on
        // the right; 10 + 280 + 20 + 280 + 10 = 600, so exactly two columns fit.
        assertFrame(310, 0, 280, 100, rows.get(0).get(1));
        // the wide item starts below the lowest item of the first row
        assertEquals(100.0, rows.get(1).get(0).getPositionedItem().getFrame().getY(), 0.001);
        // The wide item takes its height from its own layout's 50-high rectangle.
        assertEquals(50.0, rows.get(1).get(0).getPositionedItem().getFrame().getHeight(), 0.001);
    }

    /**
     * Compares a placed item's frame with a tolerance of 0.001, since positions are doubles.
     */
    private static void assertFrame(double x, double y, double width, double height, ListPositionedItem item) {
        LayoutRect frame = item.getPositionedItem().getFrame();
        assertEquals(x, frame.getX(), 0.001);
        assertEquals(y, frame.getY(), 0.001);
        assertEquals(width, frame.getWidth(), 0.001);
        assertEquals(height, frame.getHeight(), 0.001);
    }
}
