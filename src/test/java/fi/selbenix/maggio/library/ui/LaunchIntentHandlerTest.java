/*
 * Checks that a view link opened with the configured profile becomes a library intent that the
 * issue bookmark opener accepts and turns into the right issue and page. The profile JSON in
 * default preferences carries a JavaScript link parser. The opener's callback records what it was
 * asked to open.
 */
package fi.selbenix.maggio.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.notifications.IntentIssueBookmarkOpener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An edition link's page reaches the issue opener in the form the opener reads. */
@RunWith(RobolectricTestRunner.class)
public class LaunchIntentHandlerTest {
    /**
     * JavaScript matched against the whole link. A path ending in /edition/<id>/<digits> yields an
     * edition result with that id and the digits as a base-10 page number; any other link yields
     * result_type "none". For the link below, this gives the id 0e88e4f3-… and page_number 3.
     */
    private static final String PARSER = "function parse(link) { var m = /\\/edition\\/([^\\/]+)\\/(\\d+)$/.exec(link);"
            + " return m ? {result_type: \"edition\", id: m[1], page_number: parseInt(m[2], 10)} : {result_type: \"none\"}; }";

    @Test
    public void editionLinkOpensItsIssueAtItsPage() {
        Application app = RuntimeEnvironment.getApplication();
        // JSONObject.quote escapes the script's quotes and backslashes so it can sit inside the
        // profile JSON as a string. commit() writes synchronously, and the test relies on this
        // being in place before the profile instance is read below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(UserProfile.WHO_AM_I,
                "{\"tabs_configuration\":[],\"news\":{\"universal_link_parser_js\":" + JSONObject.quote(PARSER) + "}}").commit();
        AppConfig config = UserProfile.nonNullInstance(app).getAppConfig();
        // Only the path matters to the parser, so a local host is enough.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/edition/0e88e4f3-f24c-433a-a35e-7c1d7175792c/3"));

        Intent library = LaunchIntentHandlerKt.intentWithExtras(app, link, config, false);

        List<String> opened = new ArrayList<>();
        // Each open call is recorded as "guid page", so the assertion below checks both values at
        // once.
        IntentIssueBookmarkOpener opener = new IntentIssueBookmarkOpener((guid, page) -> opened.add(guid + " " + page));
        // The check must pass before opening, because the opener reads the issue from the same
        // extras.
        assertTrue(opener.checkIssueBookmarkFromIntent(library));
        opener.openIssueFromIntent(library);
        assertEquals(List.of("0e88e4f3-f24c-433a-a35e-7c1d7175792c 3"), opened);
    }
}
