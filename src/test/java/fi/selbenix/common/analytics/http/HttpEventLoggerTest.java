/*
 * Feeds one event through an HTTP event logger built from a JSON configuration. The requests the
 * logger would send are captured in a list instead of going out through a network queue. Each test
 * sets the accepted consent keys, then logs the same event: a title with quotes and an ampersand,
 * an id with a space, and a number. It then reads the URL, headers, content type and body off the
 * queued downloads. The consent-bound sid parameter and the consent-gated second request change
 * with the keys given.
 */
package fi.selbenix.common.analytics.http;

import static org.junit.Assert.assertEquals;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.appconfig.GsonProvider;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An event becomes the requests its configuration names: URL, headers and body rendered from the
 * event's attributes and the bound parameters, the body as JSON or as a form, and a request that
 * needs a consent key sent only with that consent.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpEventLoggerTest {
    /**
     * Article opened has two requests. The first has a JSON body using sid and no consent
     * requirement; the second has a form body and needs the ads key. sid renders as S1 when stats
     * is accepted and as S0 otherwise.
     */
    private static final String CONFIG = "{"
            + "\"bound_parameters\":[{\"type\":\"consent\",\"parameter\":\"sid\",\"value\":{\"consent_key\":\"stats\","
            + "\"if_consent_given\":\"S1\",\"if_consent_not_given\":\"S0\"}}],"
            + "\"events\":{\"Article opened\":["
            + "{\"method\":\"POST\",\"url\":\"http://127.0.0.1/e?id={{ArticleId}}\",\"headers\":{\"X-Id\":\"{{ArticleId}}\"},"
            + "\"body_json\":\"{\\\"title\\\":\\\"{{Title}}\\\",\\\"sid\\\":{{sid}},\\\"n\\\":{{Count}}}\"},"
            + "{\"method\":\"POST\",\"url\":\"http://127.0.0.1/f\",\"required_privacy_policy_consent_key\":\"ads\","
            + "\"body_parameters\":{\"t\":\"{{Title}}\"}}]}}";

    /**
     * Every download the logger hands to the queue, kept in order; nothing is actually sent.
     */
    private final List<URLDownload> queued = new ArrayList<>();

    /**
     * Each queueing method only records the download. The factory builds plain URLDownload
     * objects, so their URL, headers and body can be read back.
     */
    private final IUrlDownloadQueue queue = new IUrlDownloadQueue() {
        @Override public UrlDownloadFactory getUrlDownloadFactory() {
            return new UrlDownloadFactory() {
                @Override public URLDownload downloadToFile(URL url, File destinationFile) { return new URLDownload(url, destinationFile); }
                @Override public URLDownload downloadToMemory(URL url) { return new URLDownload(url); }
            };
        }
        @Override public void queueDownload(URLDownload download) { queued.add(download); }
        @Override public void queueDownload(URLDownload download, boolean prioritized) { queued.add(download); }
        @Override public void prioritizeDownloadWithCancellationOfPreviousInstances(URLDownload download) { queued.add(download); }
        @Override public void cancelAllDownloads() { }
        @Override public void setMaxConcurrentDownloads(int maxConcurrentDownloads) { }
    };

    /**
     * Consent answers built from the given keys; hasPrivacyConsentForKey is a plain lookup in that
     * list.
     */
    private static PrivacyPolicyConsentInterface consent(String... keys) {
        return new PrivacyPolicyConsentInterface() {
            @Override public void addListener(PrivacyPolicyConsentListener listener) { }
            @Override public List<String> getAcceptedKeys() { return Arrays.asList(keys); }
            @Override public String getAnalyticsPrivacyPolicyConsentString() { return String.join(",", keys); }
            @Override public boolean hasPrivacyConsentForKey(String key) { return getAcceptedKeys().contains(key); }
            @Override public String getIabString() { return ""; }
            @Override public String getUsString() { return ""; }
        };
    }

    private void logEvent(PrivacyPolicyConsentInterface consent) {
        // BoundParameterParser is registered so that bound_parameters entries parse into their
        // typed forms, such as the consent entry here.
        HttpAnalyticsConfiguration configuration = GsonProvider.INSTANCE.getDefaultGson().newBuilder()
                .registerTypeAdapter(BoundParameter.class, new BoundParameterParser())
                .create()
                .fromJson(CONFIG, HttpAnalyticsConfiguration.class);
        // test-agent is the value the User-Agent header is expected to carry.
        HttpEventLogger logger = new HttpEventLogger(configuration, null, queue, "test-agent", () -> consent, null);
        logger.onCreate(RuntimeEnvironment.getApplication());
        logger.onEvent(Event.create("Article opened")
                .withAttribute("Title", "Say \"hi\" & go")
                .withAttribute("ArticleId", "a 1")
                .withAttribute("Count", 3));
    }

    /**
     * Reads the upload bytes as UTF-8 text.
     */
    private static String body(URLDownload download) {
        return new String(download.getBytesToUpload(), StandardCharsets.UTF_8);
    }

    @Test
    public void rendersJsonBodyUrlAndHeadersAndSkipsRequestWithoutItsConsent() {
        logEvent(consent("stats"));

        // Only the first request goes out, because the second needs the ads key and this consent
        // lacks it.
        assertEquals(1, queued.size());
        URLDownload download = queued.get(0);
        // The space in the id is percent-encoded in the URL, while the X-Id header keeps it raw.
        assertEquals("http://127.0.0.1/e?id=a%201", download.getURL().toString());
        assertEquals(URLDownload.RequestMethod.POST, download.getRequestMethod());
        assertEquals("a 1", download.getRequestHeader("X-Id"));
        assertEquals("test-agent", download.getRequestHeader("User-Agent"));
        assertEquals("application/json", download.getContentType());
        assertEquals("{\"title\":\"Say \\\"hi\\\" \\u0026 go\",\"sid\":\"S1\",\"n\":3}", body(download));
    }

    @Test
    public void rendersFormBodyAndBoundParameterWithoutConsent() {
        logEvent(consent("ads"));

        // With ads accepted but not stats, both requests go out in configuration order, and sid
        // falls back to S0.
        assertEquals(2, queued.size());
        assertEquals("{\"title\":\"Say \\\"hi\\\" \\u0026 go\",\"sid\":\"S0\",\"n\":3}", body(queued.get(0)));
        assertEquals("application/x-www-form-urlencoded", queued.get(1).getContentType());
        // The form body encodes spaces as +, quotes as %22 and & as %26.
        assertEquals("t=Say+%22hi%22+%26+go", body(queued.get(1)));
    }
}
