/*
 * Builds a small issue document in memory, parses it with IssueXMLParser and checks the resulting
 * Issue: its pages, table of contents, spreads, ad page data, side sizes, file references and page
 * frames. Issue.configure runs before each test, and the display values it sets decide the sizes
 * the ad page is given. The same document is parsed once with spreads on and once with them off,
 * and a third test checks that a document with invalid issue attributes parses to null.
 */
package fi.selbenix.maggio.reader.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.view.DisplayEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IssueXMLParserTest {
    /**
     * Each page has an 800x1200 portrait side, and a 600x900 landscape side only when landscape is
     * true; the guid goes into every file name, so "p2" gives pages/p2p.jpg, pages/p2l.jpg and
     * data/p2.json.
     */
    private static String page(String guid, boolean landscape) {
        return "<page><guid>" + guid + "</guid>"
                + "<verticalpage width=\"800\" height=\"1200\"><ppreview>file://pages/" + guid + "p.jpg</ppreview></verticalpage>"
                + (landscape ? "<horizontalpage width=\"600\" height=\"900\"><ppreview>file://pages/" + guid + "l.jpg</ppreview>"
                + "<content_data>file://data/" + guid + ".json</content_data></horizontalpage>" : "")
                + "</page>";
    }

    /**
     * The five items are a cover laid out on the right, news, sport, an ad item kept out of the
     * table of contents, and a portrait-only back page; useSpreads is pasted in unchanged so each
     * test can pick its value.
     */
    private static Issue parse(String useSpreads) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<issue guid=\"g-1\" use_spreads=\"" + useSpreads + "\" zoom_enabled=\"true\" maximum_zoom_factor=\"3\""
                + " metadata_version=\"1\" package_version=\"1\" published_date=\"2024-05-01 06:00:00 +0000\" product=\"daily\">"
                + "<prerenderportraitsize_unzoomed/><prerenderlandscapesize_unzoomed/>"
                + "<issuedescription>Daily 1/2024</issuedescription><items>"
                + "<item><id>cover</id><title>Cover</title><spread_layout>right</spread_layout>"
                + page("p1", true) + "</item><item><id>news</id>" + page("p2", true) + "</item>"
                + "<item><id>sport</id>" + page("p3", true) + "</item>"
                + "<item><id>ad</id><intent>not_shown_in_toc</intent><page no_ads_after=\"1\"><guid>ad</guid>"
                + "<verticalpage width=\"800\" height=\"1200\"><ppreview>file://pages/ad.jpg</ppreview><objects_positioned><object>"
                + "<type>image</type><richie_ad tag=\"ad-1\" url=\"http://127.0.0.1/ad-1.tar\" size=\"2048\"/></object></objects_positioned>"
                + "</verticalpage></page></item>"
                + "<item><id>back</id><title>Back</title>" + page("p4", false) + "</item>"
                + "</items></issue>";
        return new IssueXMLParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Before
    public void setUp() {
        // The first four numbers come back below as the ad page's sizes: 1000x1800 in portrait and
        // 1700x1000 in landscape.
        Issue.configure(new DisplayEnvironment(1000, 1800, 1700, 1000, 256L << 20, 320));
    }

    @Test
    public void spreadLayoutPairsPagesAcrossArticlesAfterRightHandCoverAndLocksSpreadsToSharedOrientation() throws Exception {
        Issue issue = parse("true");

        assertEquals("Daily 1/2024", issue.getTitle());
        List<Page> pages = issue.getPages();
        assertEquals(5, pages.size());
        assertEquals(2, pages.get(2).getIndexInIssue());
        // Four, not five, because the ad item's not_shown_in_toc intent keeps it out.
        assertEquals(4, issue.getArticlesForToc().size());

        List<Spread> spreads = issue.getSpreads();
        // The cover stands alone with no left page, the news and sport pages share one spread
        // although they belong to different items, and the ad and back pages each have their own.
        assertEquals(4, spreads.size());
        assertNull(spreads.get(0).getLeftPage());
        assertSame(pages.get(0), spreads.get(0).getRightPage());
        assertEquals(2, spreads.get(1).getPageCount());
        assertSame(pages.get(2), spreads.get(1).getLastPage());

        // The ad page stands alone and gets a screen-sized landscape side.
        Page ad = spreads.get(2).getFirstPage();
        assertEquals("ad-1", ad.getAdID());
        assertTrue(ad.isNoAdsAfter());
        // The ad page's markup has no horizontalpage, yet it gets a landscape side the size of the
        // configured landscape screen.
        assertEquals(new Size(1700, 1000), ad.getPageOrientation(Orientation.LANDSCAPE).getPageSize());
        assertEquals(new Size(1000, 1800), ad.getPageOrientation(Orientation.PORTRAIT).getPageSize());
        assertFalse(spreads.get(2).hasForcedPageOrientation());
        // A portrait-only page is locked to portrait.
        assertEquals(Orientation.PORTRAIT, spreads.get(3).getForcedPageOrientation());

        PageOrientation landscape = pages.get(1).getPageOrientation(Orientation.LANDSCAPE);
        assertEquals(new Size(600, 900), landscape.getPageSize());
        assertEquals("pages/p2l.jpg", landscape.getPageFileReference().getFilePath());
        assertEquals("data/p2.json", landscape.getPageFileReference().getContentDataPath());
        assertEquals(PageFileReference.PageFileReferenceType.JPEG, landscape.getPageFileReference().getType());

        // Two 600x900 pages side by side in a 2000x1000 view, centered.
        Spread spread = spreads.get(1);
        Size view = new Size(2000, 1000);
        // Each 600x900 page scaled to the 1000 high view is 600*1000/900, about 667 wide, so the
        // pair is 1334 wide and starts at (2000-1334)/2 = 333, giving 333..1000 and 1000..1667.
        assertEquals(new Rect(333, 0, 1000, 1000), spread.frameForPage(pages.get(1), view, Orientation.LANDSCAPE, true, true, true, false));
        assertEquals(new Rect(1000, 0, 1667, 1000), spread.frameForPage(pages.get(2), view, Orientation.LANDSCAPE, true, true, true, false));
    }

    @Test
    public void withoutSpreadsEveryPageIsItsOwnSpread() throws Exception {
        // With use_spreads "0", spreads are off.
        Issue issue = parse("0");

        List<Spread> spreads = issue.getSpreads();
        assertEquals(5, spreads.size());
        for (int i = 0; i < spreads.size(); i++) {
            assertEquals(1, spreads.get(i).getPageCount());
            assertSame(issue.getPages().get(i), spreads.get(i).getLeftPage());
        }
        // No landscape side is made for the ad page, and no spread is locked.
        assertNull(issue.getPages().get(3).getPageOrientation(Orientation.LANDSCAPE));
        // Index 4 is the portrait-only back page, which was locked to portrait when spreads were
        // on.
        assertFalse(spreads.get(4).hasForcedPageOrientation());
    }

    @Test
    public void invalidIssueAttributesGiveNoIssue() throws Exception {
        // Compared with the full sample, this issue lacks several attributes and has a far larger
        // maximum_zoom_factor; the parser gives null for it instead of throwing.
        String xml = "<issue guid=\"g\" use_spreads=\"1\" maximum_zoom_factor=\"20\" metadata_version=\"1\" package_version=\"1\"/>";
        assertNull(new IssueXMLParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }
}
