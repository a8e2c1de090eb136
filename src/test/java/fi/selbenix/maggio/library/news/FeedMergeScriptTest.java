/*
 * Builds a merge caller from a base feed and a JavaScript merge function, calls it with the
 * fetched feed texts, and blocks for its single result.
 */
package fi.selbenix.maggio.library.news;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The feed merge script, run through the Duktape stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedMergeScriptTest {
    private static final String FEED = "{\"articles\":[{\"id\":\"1\",\"section\":\"sports\"},{\"id\":\"2\",\"section\":\"news\"}]}";

    @Test
    public void mergeScriptAddsTheFetchedArticlesToTheFeed() throws Exception {
        // inputs[0] is used as an already parsed feed object, while each later input is parsed
        // from text before its articles are appended.
        String script = "function merge(inputs) {"
                + "  var feed = inputs[0];"
                + "  for (var i = 1; i < inputs.length; i++) {"
                + "    feed.articles = feed.articles.concat(JSON.parse(inputs[i]).articles); }"
                + "  return feed; }";
        MergeCallerMerge merge = MergeCallerMerge.Companion.duktape(FEED, script);

        // Two base articles plus one from each of the two inputs give 4, and the article from the
        // last input ends up at index 3.
        String merged = merge.getMerge().invoke(Arrays.asList(
                "{\"articles\":[{\"id\":\"3\"}]}", "{\"articles\":[{\"id\":\"4\"}]}")).blockingGet();

        JSONObject feed = new JSONObject(merged);
        assertEquals(4, feed.getJSONArray("articles").length());
        assertEquals("4", feed.getJSONArray("articles").getJSONObject(3).getString("id"));
        // empty fetched data leaves the feed as it was
        assertEquals(FEED, merge.getMerge().invoke(Arrays.asList("", "")).blockingGet());
    }
}
