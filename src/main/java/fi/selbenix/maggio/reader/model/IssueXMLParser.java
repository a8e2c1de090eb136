/*
 * Turns an issue-description XML stream into an Issue model. The public parse method opens an
 * Android pull parser over the stream and hands it to a chain of hand-written event loops, each
 * entered on its own start tag and left at its matching end tag. The issue loop reads the root
 * attributes and passes "items" to the article loop, which passes each "page" to the page loop,
 * which in turn passes "objects_positioned" and each "object" further down. One ads map is created
 * per "items" element and passed down so ad objects can register their packages, and the map then
 * ends up on the Issue. When the document has been read, spread-layout issues get their ad pages
 * sized to the screen, and any spread whose pages do not share both orientations is pinned to the
 * one they all have.
 */
package fi.selbenix.maggio.reader.model;

import android.util.Xml;
import android.webkit.MimeTypeMap;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Each instance owns its own SimpleDateFormat, which is not synchronized, so one parser instance
 * should not run parse on several threads at once.
 */
public class IssueXMLParser {
    /**
     * Passing a null namespace to require skips the namespace check, and namespace processing is
     * turned off in parsePrivate anyway.
     */
    private static final String ns = null;
    private final SimpleDateFormat mDateFormat;

    public IssueXMLParser() {
        // Expects a four-digit year, a 24-hour time and a numeric zone offset such as +0200;
        // Locale.US keeps the parsing the same whatever the device locale is.
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
    }

    /**
     * Guard shared by the page children that write into the current orientation's file reference,
     * so they cannot run while no verticalpage or horizontalpage element is open.
     */
    private void checkCurrentPageOrientationAtElement(PageOrientation currentPageOrientation, String element) throws XMLParsingException {
        // Inner elements may appear without their enclosing orientation element having been processed,
        //   so elements that depend on the current pageOrientation are rejected when there is none.
        if (currentPageOrientation == null) {
            throw new XMLParsingException("Current pageOrientation is null in '" + element + "' element");
        }
    }

    /**
     * Creates the orientation's PageFileReference on first use and stores it, so every file
     * element of one orientation (ppreview, content_data, mdf, bitmap_store, text_store) fills the
     * same object, whatever order they come in.
     */
    private PageFileReference currentPageFileReference(final PageOrientation pageOrientation) {
        PageFileReference currentPageFileReference = pageOrientation.getPageFileReference();
        if (currentPageFileReference == null) {
            currentPageFileReference = new PageFileReference();
            pageOrientation.setPageFileReference(currentPageFileReference);
        }
        return currentPageFileReference;
    }

    /**
     * A missing attribute counts as false. A present one goes through parseBoolean, so "true", "1"
     * and "3" all give true.
     */
    private boolean getBooleanAttribute(XmlPullParser parser, String name) {
        boolean ret = false;
        String value = parser.getAttributeValue(null, name);
        if (value != null) {
            ret = parseBoolean(value);
        }
        return ret;
    }

    /**
     * Called on a verticalpage or horizontalpage start tag, so the attributes read here are that
     * element's own. width and height are required. original_width and original_height are
     * optional and are stored as null when either is missing.
     */
    private PageOrientation getPageOrientation(XmlPullParser parser, Orientation orientation) throws XMLParsingException {
        PageOrientation pageOrientation = new PageOrientation();
        pageOrientation.setOrientation(orientation);
        Size pageSize = getSizeAttributes(parser, "width", "height");

        if (pageSize == null) {
            throw new XMLParsingException("Page size cannot be null");
        } else {
            pageOrientation.setPageSize(pageSize);
        }

        Size originalPageSize = getSizeAttributes(parser, "original_width", "original_height");
        pageOrientation.setOriginalPageSize(originalPageSize);

        return pageOrientation;
    }

    /**
     * Returns null, not an error, when either attribute is missing. Each present value must lie
     * between 1 and 9999, so width="9999" passes and width="10000" or "0" throws. Text that is not
     * a number makes parseInt throw NumberFormatException, which reaches the catch in
     * parsePrivate.
     */
    private Size getSizeAttributes(XmlPullParser parser, String widthAttrName, String heightAttrName) throws XMLParsingException {
        String widthStr = parser.getAttributeValue(null, widthAttrName);
        String heightStr = parser.getAttributeValue(null, heightAttrName);
        if (widthStr == null || heightStr == null) {
            return null;
        }

        int width = Integer.parseInt(widthStr);
        int height = Integer.parseInt(heightStr);
        if (width <= 0 || width >= 10000 || height <= 0 || height >= 10000) {
            throw new XMLParsingException("Invalid size");
        } else {
            return new Size(width, height);
        }
    }

    /**
     * Consumes events from the items start tag to its end tag. An article is opened at each item
     * start tag and closed at its end tag, and item elements may not nest. Each text child needs
     * an open article. Pages are parsed by parsePage, and a page it returns as null (replaced by
     * customized ads) is left out of the article.
     */
    private ArrayList<Article> parseArticles(XmlPullParser parser, HashMap<String, AdInfo> issueAds, boolean hasCustomizedAds) throws XmlPullParserException, IOException, XMLParsingException {
        Article currentArticle = null;
        ArrayList<Page> currentArticlePages = null;
        ArrayList<Article> articles = new ArrayList<Article>();

        // The first pass of the loop sees this same items start tag, which matches no branch and
        // is skipped.
        parser.require(XmlPullParser.START_TAG, null, "items");

        int event = parser.getEventType();

        while (true) {

            if (event == XmlPullParser.END_DOCUMENT) {
                // A document that ends before the items end tag is treated as malformed rather
                // than returning a partial list.
                throw new XMLParsingException("Unexpected articles parsing end reached");
            }

            String name;

            switch (event) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();

                    if (name.equals("item")) {
                        if (currentArticle != null) {
                            throw new XMLParsingException("Current article is not null when starting a new one");
                        }

                        currentArticle = new Article();
                        // Articles appear in the table of contents unless an intent element later
                        // says otherwise.
                        currentArticle.setShowInToc(true);
                        currentArticlePages = new ArrayList<Page>();

                    } else if (name.equals("id")) {
                        if (currentArticle == null) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        // parseText leaves the parser on this element's end tag, so the END_TAG
                        // case below never sees it, and an empty element gives an empty string.
                        String id = parseText(parser);
                        currentArticle.setID(id);

                    } else if (name.equals("id")) {
                        if (currentArticle == null) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        String id = parseText(parser);
                        currentArticle.setID(id);

                    } else if (name.equals("guid")) {
                        if (currentArticle == null) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        String guid = parseText(parser);
                        currentArticle.setGuid(guid);

                    } else if (name.equals("category")) {
                        if (currentArticle == null) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        // The category text is stored as the article's kicker.
                        String kicker = parseText(parser);
                        currentArticle.setKicker(kicker);

                    } else if (name.equals("title")) {
                        if (currentArticle == null) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        String title = parseText(parser);
                        currentArticle.setTitle(title);

                    } else if (name.equals("description")) {
                        if (currentArticle == null) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        String shortDescription = parseText(parser);
                        currentArticle.setShortDescription(shortDescription);

                    } else if (name.equals("author")) {
                        if (currentArticle == null) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        String author = parseText(parser);
                        currentArticle.setAuthor(author);

                    } else if (name.equals("intent")) {
                        if (currentArticle == null) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        String intent = parseText(parser);
                        // Only the exact text "not_shown_in_toc" hides the article; any other
                        // value, including an empty one, keeps it shown.
                        boolean shoulShowInToc = (intent == null) || !intent.equals("not_shown_in_toc");
                        currentArticle.setShowInToc(shoulShowInToc);

                    } else if (name.equals("spread_layout")) {
                        if (currentArticle == null) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        String layoutString = parseText(parser);
                        // Only the exact text "right" puts the first page on the right of a
                        // spread; anything else, empty included, gives the default layout.
                        if ((layoutString != null) && (layoutString.equals("right"))) {
                            currentArticle.setSpreadLayoutMode(Article.SpreadLayoutMode.FIRST_PAGE_ON_RIGHT);
                        } else {
                            currentArticle.setSpreadLayoutMode(Article.SpreadLayoutMode.DEFAULT);
                        }

                    } else if (name.equals("author")) {
                        if (currentArticle == null) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        String author = parseText(parser);
                        currentArticle.setAuthor(author);

                    } else if (name.equals("page")) {
                        if (currentArticle == null) {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        // parsePage reads up to the page end tag, so the page's own guid and other
                        // children never reach this loop, where they would be taken as article
                        // fields.
                        Page page = parsePage(parser, issueAds, hasCustomizedAds);
                        if (page != null) {
                            page.setArticle(currentArticle);
                            currentArticlePages.add(page);
                        }
                    }

                    break;

                case XmlPullParser.END_TAG:
                    name = parser.getName();

                    if (name.equals("item")) {
                        if (currentArticle == null) {
                            throw new XMLParsingException("No article in '" + name + "' element end.");
                        }

                        // The article takes the pages gathered since its item start tag. Resetting
                        // both variables lets the next item pass the "not null" check and marks
                        // the article as closed for the items end tag check.
                        currentArticle.setPages(currentArticlePages);
                        articles.add(currentArticle);
                        currentArticle = null;
                        currentArticlePages = null;

                    } else if (name.equals("items")) {
                        if (currentArticle != null) {
                            throw new XMLParsingException("Article not null in '" + name + "' element end.");
                        }

                        // Returns with the parser on the items end tag; the caller's next() moves
                        // on past it.
                        return articles;
                    }

                    break;

                default:
                    break;
            }

            event = parser.next();
        }
    }

    /**
     * Gives null for a missing or empty date and for text that does not match mDateFormat, which
     * is only logged, so a bad date does not reject the issue.
     */
    private Date parseDate(String string) {
        if (string == null || string.length() == 0) {
            return null;
        }
        try {
            return mDateFormat.parse(string);
        } catch (ParseException e) {
            Log.warn("Coulnd't parse date '" + string + "'.");
            return null;
        }
    }

    private String parseFilePath(String fullPath) throws XmlPullParserException, IOException, XMLParsingException {
        final String prefix = "file://";
        if (!fullPath.startsWith(prefix)) {
            return null;
        } else {
            return fullPath.substring(prefix.length());
        }
    }

    /**
     * Runs from the issue start tag to the end of the document. The issue element builds the
     * Issue, and later elements need it to exist. Invalid root attributes make it return null
     * rather than throw. The final pass adjusts spread-layout issues after all pages are known.
     */
    private Issue parseIssueWithParser(XmlPullParser parser) throws XmlPullParserException,
            IOException, XMLParsingException {
        Issue parsedIssue = null;
        ArrayList<Article> articles = null;
        HashMap<String, AdInfo> ads = null;

        // parsePrivate has already moved to the first start tag, so this fails unless the root
        // element is "issue".
        parser.require(XmlPullParser.START_TAG, ns, "issue");

        int event = parser.getEventType();

        while (event != XmlPullParser.END_DOCUMENT) {
            String name;

            switch (event) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();

                    if (name.equals("issue")) {
                        String zoomEnabled = parser.getAttributeValue(null, "zoom_enabled");
                        String useSpreadsString = parser.getAttributeValue(null, "use_spreads");

                        String maximumZoomFactorString = parser.getAttributeValue(null, "maximum_zoom_factor");
                        // maximum_zoom_factor is required: Float.parseFloat throws
                        // NullPointerException when it is missing and NumberFormatException when
                        // it is not a number, and either one ends up in the catch in parsePrivate.
                        float maximumZoomFactor = Float.parseFloat(maximumZoomFactorString);

                        String publishedDateString = parser.getAttributeValue(null, "published_date");
                        String variantName = parser.getAttributeValue(null, "display_type");
                        String productName = parser.getAttributeValue(null, "product_name");
                        String productTag = parser.getAttributeValue(null, "product_tag");
                        String productId = parser.getAttributeValue(null, "product");

                        // Both version attributes must be present and numeric, or parseInt throws
                        // NumberFormatException.
                        int metadataVersion = Integer.parseInt(parser.getAttributeValue(null, "metadata_version"));
                        int packageVersion = Integer.parseInt(parser.getAttributeValue(null, "package_version"));
                        String guid = parser.getAttributeValue(null, "guid");
                        String adSlotName = parser.getAttributeValue(null, "richie_ad_slot_name"); // Optional

                        // Rules for an accepted issue: guid and use_spreads are present, both
                        // versions are at least METADATA_VERSION_MINIMUM, and the zoom factor lies
                        // between 1.0 and 10.0 inclusive, so 10.0 passes and 10.5 fails. On
                        // failure every attribute is logged and null is returned.
                        if ((guid == null) || (useSpreadsString == null) || (metadataVersion < Issue.METADATA_VERSION_MINIMUM) ||
                                (packageVersion < Issue.METADATA_VERSION_MINIMUM) || (maximumZoomFactor < 1.0f) || (maximumZoomFactor > 10.0f)) {
                            Log.warn("Invalid issue element attributes:");
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                Log.warn("     '" + parser.getAttributeName(i) + "' = '" + parser.getAttributeValue(i) + "'");
                            }
                            return null;
                        }

                        Date publishedDate = parseDate(publishedDateString);
                        boolean usesSpreadLayout = parseBoolean(useSpreadsString);
                        // zoom_enabled is optional and counts as false when missing, while
                        // use_spreads was required above.
                        boolean supportsZooming = parseBoolean(zoomEnabled);

                        parsedIssue = new Issue();
                        parsedIssue.setGUID(guid);
                        parsedIssue.setMetadataVersion(metadataVersion);
                        parsedIssue.setPackageVersion(packageVersion);
                        parsedIssue.setVariantName(variantName);
                        parsedIssue.setProductName(productName);
                        parsedIssue.setProductTag(productTag);
                        parsedIssue.setProduct(productId);
                        parsedIssue.setPublishDate(publishedDate);
                        parsedIssue.setSupportsZooming(supportsZooming);
                        parsedIssue.setMaximumZoomFactor(maximumZoomFactor);
                        parsedIssue.setUsesSpreadLayout(usesSpreadLayout);
                        parsedIssue.setAdSlotName(adSlotName);

                    } else if (name.equals("prerenderportraitsize_unzoomed")) {
                        if (parsedIssue == null) {
                            throw new XMLParsingException("No issue in '" + name + "' element.");
                        }

                        // Only the presence of this element matters; its content and attributes
                        // are not read.
                        parsedIssue.setSupportsPortrait(true);

                    } else if (name.equals("prerenderlandscapesize_unzoomed")) {
                        if (parsedIssue == null) {
                            throw new XMLParsingException("No issue in '" + name + "' element.");
                        }

                        parsedIssue.setSupportsLandscape(true);

                    } else if (name.equals("issuedescription")) {
                        if (parsedIssue == null) {
                            throw new XMLParsingException("No issue in '" + name + "' element.");
                        }

                        String title = parseText(parser);
                        parsedIssue.setTitle(title);

                    } else if (name.equals("longdescription")) {
                        if (parsedIssue == null) {
                            throw new XMLParsingException("No issue in '" + name + "' element.");
                        }

                        String longDescription = parseText(parser);
                        parsedIssue.setLongDescription(longDescription);

                    } else if (name.equals("items")) {
                        if (parsedIssue == null) {
                            throw new XMLParsingException("No issue in '" + name + "' element.");
                        }

                        // A fresh ads map for this items element. Customized ads count as active
                        // when the issue has an ad slot name, and parsePage then drops pages
                        // marked as replaceable by them.
                        ads = new HashMap<String, AdInfo>();
                        articles = parseArticles(parser, ads, parsedIssue.getAdSlotName() != null);

                        // Links each article back to its issue after the whole list is built.
                        for (Article article : articles) {
                            article.setIssue(parsedIssue);
                        }

                        parsedIssue.setArticles(articles);
                        parsedIssue.setAdInfos(ads);

                    } else if (name.equals("common_bitmap_store")) {
                        String filePath = parseText(parser);
                        parsedIssue.setCommonBitmapStorePath(parseFilePath(filePath));
                    }

                    break;

                default:
                    break;
            }

            event = parser.next();
        }

        // The page and spread adjustments apply only to issues whose use_spreads attribute parsed
        // as true.
        if (parsedIssue != null && parsedIssue.usesSpreadLayout()) {
            for (Page page : parsedIssue.getPages()) {
                // A page has an ad ID only when one of its objects held a richie_ad element.
                if (page.getAdID() != null) {
                    // Ad pages get a screen-sized landscape orientation, and their portrait orientation is sized to the screen
                    if (!page.hasPageOrientationForOrientation(Orientation.LANDSCAPE)) {
                        // The added landscape orientation has no file paths; it gets the screen
                        // landscape size and an empty file reference.
                        final PageOrientation pageOrientation = new PageOrientation();
                        pageOrientation.setOrientation(Orientation.LANDSCAPE);
                        pageOrientation.setPageSize(parsedIssue.getScreenLandscapeSize());
                        pageOrientation.setPageFileReference(new PageFileReference());
                        page.setLandscapePageOrientation(pageOrientation);
                    }
                    if (page.hasPageOrientationForOrientation(Orientation.PORTRAIT)) {
                        page.getPortraitPageOrientation().setPageSize(parsedIssue.getScreenPortraitSize());
                    }
                }
            }

            // For each spread, works out which orientations every one of its pages has.
            for (fi.selbenix.maggio.reader.model.Spread spread : parsedIssue.getSpreads()) {
                boolean portraitOrientations = true;
                boolean landscapeOrientations = true;

                for (Page page : spread.getPages()) {
                    // The flags start true and are ANDed over the pages, so one page without an
                    // orientation clears that flag for the whole spread.
                    portraitOrientations &= page.hasPageOrientationForOrientation(Orientation.PORTRAIT);
                    landscapeOrientations &= page.hasPageOrientationForOrientation(Orientation.LANDSCAPE);
                }

                // At least one orientation must be shared by every page in the spread.
                Assertions.assertTrue(portraitOrientations || landscapeOrientations);

                if (portraitOrientations && landscapeOrientations)
                    continue;

                // For example, a spread with one page that has both orientations and one that has
                // only portrait ends with portrait true and landscape false, so it is forced to
                // PORTRAIT.
                spread.setForcedPageOrientation(portraitOrientations ? Orientation.PORTRAIT : Orientation.LANDSCAPE);
            }
        }

        return parsedIssue;
    }

    /**
     * Reads one object element, from its start tag to its end tag. Only an object whose type is
     * "htmloverlay" adds an HtmlOverlay to the current orientation. A richie_ad child registers an
     * AdInfo in the shared ads map and tags the page. currentPageOrientation is not checked here;
     * parsePage checks it before calling parseObjectsPositioned.
     */
    private void parseObject(XmlPullParser parser, PageOrientation currentPageOrientation, HashMap<String, AdInfo> ads) throws XmlPullParserException,
            IOException, XMLParsingException {

        parser.require(XmlPullParser.START_TAG, null, "object");

        int event = parser.getEventType();
        boolean isCurrentObjectJavascript = false;
        String currentObjectPath = null;
        Size currentObjectSize = null;

        while (true) {

            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XMLParsingException("Unexpected page parsing end reached");
            }

            String name;

            switch (event) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();

                    if (name.equals("type")) {
                        String type = parseText(parser);
                        // Any other type text leaves the flag false, so root and intrinsic_size
                        // are read but discarded when the object closes.
                        if (type.equals("htmloverlay")) {
                            isCurrentObjectJavascript = true;
                        }
                    } else if (name.equals("root")) {
                        String filePath = parseText(parser);
                        currentObjectPath = parseFilePath(filePath);
                    } else if (name.equals("intrinsic_size")) {
                        String widthStr = parser.getAttributeValue(null, "width");
                        String heightStr = parser.getAttributeValue(null, "height");

                        // Unlike getSizeAttributes, both attributes are required here; a missing
                        // one makes parseInt throw NumberFormatException. The bounds are the same,
                        // 1 to 9999.
                        int width = Integer.parseInt(widthStr);
                        int height = Integer.parseInt(heightStr);

                        if (width <= 0 || width >= 10000 || height <= 0 || height >= 10000) {
                            throw new XMLParsingException("Invalid size");
                        }

                        currentObjectSize = new Size(width, height);
                    } else if (name.equals("richie_ad")) {
                        String adID = parser.getAttributeValue(null, "tag");
                        String adPackageURLString = parser.getAttributeValue(null, "url");
                        String adPackageByteSizeString = parser.getAttributeValue(null, "size");
                        // The size must parse as a long. A malformed url makes the URL constructor
                        // throw MalformedURLException, before the checks below run.
                        long adPackageByteSize = Long.parseLong(adPackageByteSizeString);

                        URL adPackageURL = new URL(adPackageURLString);

                        // The tag must be non-empty and the byte size positive; the check uses the
                        // raw strings so the error message shows what was read.
                        if (adID == null || adID.length() == 0 || adPackageByteSize <= 0) {
                            throw new XMLParsingException("Invalid '" + name + "' element, adID = '" + adID + "', url='" + adPackageURLString + "', size='" + adPackageByteSizeString + "'");
                        }

                        AdInfo adInfo = new AdInfo();
                        adInfo.setIdentifier(adID);
                        adInfo.setPackageURL(adPackageURL);
                        adInfo.setByteSize(adPackageByteSize);

                        // Keyed by tag, so a later ad with the same tag replaces the earlier entry
                        // in the map.
                        ads.put(adID, adInfo);

                        // The ad ID goes on the page reached through the current orientation,
                        // which makes it one of the ad pages the spread-layout pass in
                        // parseIssueWithParser resizes.
                        Page currentPage = currentPageOrientation.getPage();
                        currentPage.setAdID(adID);
                    }

                    break;

                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if (name.equals("object")) {
                        if (isCurrentObjectJavascript) {
                            HtmlOverlay htmlOverlay = new HtmlOverlay();
                            htmlOverlay.setFilePath(currentObjectPath);
                            htmlOverlay.setIntrinsicSize(currentObjectSize);
                            ArrayList<HtmlOverlay> currentHtmlOverlays = currentPageOrientation.getHtmlOverlays();
                            // The list is created when the orientation has none yet and is always
                            // set back, so the first overlay is stored as well.
                            if (currentHtmlOverlays == null) {
                                currentHtmlOverlays = new ArrayList<HtmlOverlay>();
                            }
                            currentHtmlOverlays.add(htmlOverlay);
                            currentPageOrientation.setHtmlOverlays(currentHtmlOverlays);
                        }
                        // Returns with the parser on the object end tag; the caller's next() moves
                        // past it.
                        return;
                    }

                    break;

                default:
                    break;
            }
            event = parser.next();
        }
    }

    /**
     * Walks the children of objects_positioned and passes each object element to parseObject,
     * ignoring all others, until its own end tag. The shared ads map and the current orientation
     * are handed on unchanged.
     */
    private void parseObjectsPositioned(XmlPullParser parser, PageOrientation currentPageOrientation, HashMap<String, AdInfo> ads) throws XmlPullParserException,
            IOException, XMLParsingException {

        parser.require(XmlPullParser.START_TAG, null, "objects_positioned");

        int event = parser.getEventType();

        while (true) {

            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XMLParsingException("Unexpected page parsing end reached");
            }

            String name;

            switch (event) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();

                    if (name.equals("object")) {
                        parseObject(parser, currentPageOrientation, ads);
                    }

                    break;

                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if (name.equals("objects_positioned")) {
                        return;
                    }

                    break;

                default:
                    break;
            }
            event = parser.next();
        }
    }

    /**
     * Reads one page element. The first event handled is the page start tag itself, so the "page"
     * branch reads its attributes. currentPageOrientation is set at each verticalpage or
     * horizontalpage start tag and cleared at its end tag, and it decides which orientation the
     * file, object and thumbnail elements belong to. Returns null when the page is marked
     * replaceable and the issue uses customized ads.
     */
    private Page parsePage(XmlPullParser parser, HashMap<String, AdInfo> ads, boolean hasCustomizedAds) throws XmlPullParserException,
            IOException, XMLParsingException {
        boolean replaceableByCustomizedAds = false;
        Page parsedPage = null;
        PageOrientation currentPageOrientation = null;

        parser.require(XmlPullParser.START_TAG, null, "page");
        parsedPage = new Page();
        int event = parser.getEventType();

        boolean valid = false;

        PageFileReference currentPageFileReference;

        while (true) {

            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XMLParsingException("Unexpected page parsing end reached");
            }

            String name;

            switch (event) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();

                    if (name.equals("guid")) {
                        String guid = parseText(parser);
                        parsedPage.setGuid(guid);
                    } else if (name.equals("analytics_id")) {
                        String analyticsID = parseText(parser);
                        parsedPage.setAnalyticsID(analyticsID);
                    } else if (name.equals("page")) {
                        // Missing attributes count as false, so a page is replaceable only when it
                        // says so.
                        replaceableByCustomizedAds = getBooleanAttribute(parser, "replaceable_by_customized_ads");
                        boolean noAdsAfter = getBooleanAttribute(parser, "no_ads_after");
                        parsedPage.setNoAdsAfter(noAdsAfter);
                    } else if (name.equals("verticalpage")) {
                        // A later orientation element of the same kind replaces the earlier one on
                        // the page.
                        currentPageOrientation = getPageOrientation(parser, Orientation.PORTRAIT);
                        parsedPage.setPortraitPageOrientation(currentPageOrientation);
                    } else if (name.equals("horizontalpage")) {
                        currentPageOrientation = getPageOrientation(parser, Orientation.LANDSCAPE);
                        parsedPage.setLandscapePageOrientation(currentPageOrientation);
                    } else if (name.equals("ppreview")) {
                        checkCurrentPageOrientationAtElement(currentPageOrientation, name);

                        String filePath = parseText(parser);
                        filePath = parseFilePath(filePath);

                        currentPageFileReference(currentPageOrientation).setFilePath(filePath);
                    } else if (name.equals("content_data")) {
                        checkCurrentPageOrientationAtElement(currentPageOrientation, name);

                        String filePath = parseText(parser);
                        filePath = parseFilePath(filePath);

                        currentPageFileReference(currentPageOrientation).setContentDataPath(filePath);
                    } else if (name.equals("objects_positioned")) {
                        if (currentPageOrientation == null) {
                            throw new XMLParsingException("Current pageOrientation is null in '" + name + "' element");
                        }

                        parseObjectsPositioned(parser, currentPageOrientation, ads);
                    } else if (name.equals("mdf")) {
                        checkCurrentPageOrientationAtElement(currentPageOrientation, name);

                        String filePath = parseText(parser);
                        filePath = parseFilePath(filePath);

                        currentPageFileReference(currentPageOrientation).setMdfPath(filePath);
                    } else if (name.equals("bitmap_store")) {
                        checkCurrentPageOrientationAtElement(currentPageOrientation, name);

                        String filePath = parseText(parser);
                        filePath = parseFilePath(filePath);

                        currentPageFileReference(currentPageOrientation).setBitmapStorePath(filePath);
                    } else if (name.equals("text_store")) {
                        checkCurrentPageOrientationAtElement(currentPageOrientation, name);

                        String filePath = parseText(parser);
                        filePath = parseFilePath(filePath);

                        currentPageFileReference(currentPageOrientation).setTextStorePath(filePath);
                    } else if (name.equals("thumbnail")) {
                        if (currentPageOrientation == null) {
                            throw new XMLParsingException("Current pageOrientation is null in '" + name + "' element");
                        }

                        // The size attributes are read before parseText moves the parser off the
                        // start tag. The size may be null when either attribute is missing.
                        Size thumbnailSize = getSizeAttributes(parser, "width", "height");
                        String filePath = parseText(parser);
                        filePath = parseFilePath(filePath);

                        PageFileReference fileReference = new PageFileReference();
                        fileReference.setFilePath(filePath);

                        Thumbnail thumbnail = new Thumbnail();
                        thumbnail.setFileReference(fileReference);
                        thumbnail.setSize(thumbnailSize);

                        // Each thumbnail element replaces the whole list, so only the last
                        // thumbnail of an orientation is kept.
                        currentPageOrientation.setThumbnails(new ArrayList<Thumbnail>(Arrays.asList(thumbnail)));

                        currentPageOrientation.setThumbnailsProcessed(true);
                        currentPageOrientation.setLargeImageProcessed(true);

                    }

                    break;

                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if (name.equals("verticalpage") || name.equals("horizontalpage")) {

                        // If a file path was found, use its extension to determine the type.
                        //    Otherwise the type is MDF when an MDF path is present, else unknown.

                        currentPageFileReference = currentPageFileReference(currentPageOrientation);
                        // The file reference is fetched through the lazy helper, so an orientation
                        // with no file elements still gets one, typed UNKNOWN below.
                        String filePath = currentPageFileReference.getFilePath();

                        if (filePath == null) {
                            String mdfPath = currentPageFileReference.getMdfPath();

                            if (mdfPath != null) {
                                currentPageFileReference.setType(PageFileReference.PageFileReferenceType.MDF);
                            } else {
                                currentPageFileReference.setType(PageFileReference.PageFileReferenceType.UNKNOWN);
                            }
                        } else {
                            // For example "pages/p1.pdf" gives the extension "pdf", and
                            // typeFromFileExtension maps that to a reference type.
                            currentPageFileReference.setType(PageFileReference.typeFromFileExtension(MimeTypeMap.getFileExtensionFromUrl(filePath)));
                        }

                        // Clearing the orientation makes any file element between this end tag and
                        // the next orientation start tag fail its check.
                        currentPageOrientation = null;

                    } else if (name.equals("page")) {
                        // Holds when every orientation element was closed before the page end tag,
                        // which clears currentPageOrientation.
                        Assertions.assertTrue(currentPageOrientation == null || valid);

                        // Returning null makes parseArticles leave the page out, while any ads it
                        // registered stay in the shared map.
                        if (replaceableByCustomizedAds && hasCustomizedAds) {
                            parsedPage = null;
                        }
                        return parsedPage;

                    }
                    break;

                default:
                    break;
            }

            event = parser.next();
        }
    }

    /**
     * The parser gets no encoding, so it works out the encoding from the stream itself, and
     * nextTag skips the prolog and whitespace up to the root element. Any exception raised while
     * parsing is logged and swallowed, which gives null. The stream is closed in every case, and a
     * failure while closing is only logged.
     */
    private Issue parsePrivate(InputStream stream) throws XmlPullParserException,
            IOException, XMLParsingException {
        Issue parsedIssue = null;

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            parser.nextTag();
            parsedIssue = parseIssueWithParser(parser);
        } catch (Exception e) { // Intentional swallow
            Log.error("Parsing issue failed with exception", e);
        } finally {
            try {
                stream.close();
            } catch (Exception e) { // Intentional swallow
                Log.error("Closing issue InputStream failed with exception", e);
            }
        }

        return parsedIssue;
    }

    /**
     * Moves one event forward. For text it returns the text and moves to the element's end tag;
     * for an empty element next() is already on the end tag and "" is returned. Either way the
     * parser does not stay on the start tag.
     */
    private String parseText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Public entry point: returns the parsed Issue, or null when the document or its issue
     * attributes are invalid. The stream is closed before it returns.
     */
    public Issue parse(InputStream stream) throws XMLParsingException {
        Issue issue = null;
        try {
            issue = parsePrivate(stream);
        } catch (Exception e) {
            Log.error("Parsing issue failed with exception", e);
            throw new XMLParsingException("XML parsing error", e);
        }
        return issue;
    }

    /**
     * Accepts "true" in any case, or an integer above zero. For example "TRUE" and "2" give true,
     * while "0", "-1", "false" and "yes" give false; the last two fail parseInt and are caught.
     * Null gives false.
     */
    private boolean parseBoolean(String boolStr) {
        if (boolStr == null) return false;

        try {
            boolean result = false;
            result = Boolean.parseBoolean(boolStr);
            if (!result) {
                int i = Integer.parseInt(boolStr);
                result = i > 0;
            }

            return result;

        } catch (Exception ex) {
            return false;
        }
    }
}
