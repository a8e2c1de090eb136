/*
 * Tests the slot ad selector against a small script that plays the part of the backend's selector.
 * Global parameters live in a key-value store kept in a temporary file, and the store reads its
 * current time from the mutable now array. The store is given Runnable::run, which runs any task
 * it is handed at once on the calling thread, so an assertion made right after a call sees that
 * call's writes. The tests cover per-slot turn-taking, carrying state over to a new selector,
 * parameter expiry and a released selector.
 */
package fi.selbenix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlotAdSelectorTest {
    /**
     * A selector as the ad backend serves one: it offers enabled ads that the "blocked" global
     * parameter does not name, in turn per slot as they are shown.
     */
    private static final String SCRIPT = "var adSelector = (function () {\n"
        + "  function Selector() { this.enabled = {}; this.shown = {}; }\n"
        + "  Selector.prototype.getAdList = function () { return [{id: 'a1', url: 'u1'}, {id: 'a2', url: 'u2'}]; };\n"
        + "  Selector.prototype.enableAd = function (id) {\n"
        + "    this.enabled[id] = true;\n"
        + "    window.setRichieGlobalParams('enabled-' + id, 'yes', 0);\n"
        + "  };\n"
        + "  Selector.prototype.getAd = function (input) {\n"
        + "    var blocked = window.richieGlobalParams('blocked');\n"
        + "    var ids = ['a1', 'a2'].filter(function (id) { return this.enabled[id] && id !== blocked; }, this);\n"
        + "    if (ids.length === 0) return null;\n"
        + "    var id = ids[(this.shown[input.slotName] || 0) % ids.length];\n"
        + "    window.setRichieGlobalParams('lastAd', id, 60);\n"
        + "    return {id: id};\n"
        + "  };\n"
        + "  Selector.prototype.didShowAdForSlot = function (id, slot) { this.shown[slot] = (this.shown[slot] || 0) + 1; };\n"
        + "  Selector.prototype.didNotShowAdForSlot = function (id, slot) {};\n"
        + "  Selector.prototype.getState = function () { return {shown: this.shown}; };\n"
        + "  Selector.prototype.setState = function (state) { this.shown = JSON.parse(state).shown; };\n"
        + "  return {getInstance: function () { return new Selector(); }};\n"
        + "})();";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Milliseconds handed to the store as its current time; a test moves this value forward to
     * make stored values expire.
     */
    private final long[] now = {1_000_000_000L};
    private KeyValueStore params;

    @Before
    public void setUp() {
        params = new KeyValueStore(new File(folder.getRoot(), "params.json"), Runnable::run, () -> new Date(now[0]));
    }

    /**
     * Both ads must be enabled before getAd offers anything, because the script filters its
     * candidates on the enabled map.
     */
    private SlotAdSelector enabledSelector() {
        SlotAdSelector selector = new SlotAdSelector(SCRIPT, params);
        selector.enableAd("a1");
        selector.enableAd("a2");
        return selector;
    }

    @Test
    public void offersEnabledAdsInTurnAsTheyAreShown() {
        SlotAdSelector selector = new SlotAdSelector(SCRIPT, params);
        // With nothing enabled the script returns null, which the selector hands back as the JSON
        // text "null" rather than a Java null.
        assertEquals("null", selector.getAd("top"));
        selector.enableAd("a1");
        selector.enableAd("a2");

        assertEquals("{\"id\":\"a1\"}", selector.getAd("top"));
        // The script picks ids[shown % 2]. With no showings it gives a1; once adDidDisplay has
        // counted one showing for top, 1 % 2 gives a2.
        selector.adDidDisplay("a1", "top");
        assertEquals("{\"id\":\"a2\"}", selector.getAd("top"));
        // Names are quoted into the script, so quotes in them do no harm.
        assertEquals("{\"id\":\"a1\"}", selector.getAd("say \"hi\"\\"));
    }

    @Test
    public void stateCarriesTheShowingsToANewSelector() {
        SlotAdSelector first = enabledSelector();
        first.adDidDisplay("a1", "top");

        SlotAdSelector second = enabledSelector();
        // getState carries the shown map. The second selector starts with zero showings, but after
        // setState it has top at 1, so 1 % 2 picks a2.
        second.setState(first.getState());
        assertEquals("{\"id\":\"a2\"}", second.getAd("top"));
    }

    @Test
    public void globalParametersReachTheScriptAndExpireAfterTheirTtl() {
        SlotAdSelector selector = enabledSelector();
        // The script reads blocked and drops a1 from its candidates, leaving only a2. It also
        // writes lastAd with a ttl of 60.
        params.set("blocked", "a1");
        assertEquals("{\"id\":\"a2\"}", selector.getAd("top"));
        assertEquals("a2", params.get("lastAd"));

        // Moving the clock 61 seconds on takes it past the ttl of 60 that getAd gave lastAd, so
        // lastAd reads as expired.
        now[0] += 61_000;
        assertNull(params.get("lastAd"));
        // A ttl of zero stores the value without expiry.
        assertEquals("yes", params.get("enabled-a1"));
    }

    @Test
    public void aReleasedSelectorAnswersNothing() {
        SlotAdSelector selector = enabledSelector();
        selector.release();
        // After release, both getAd and getState return a Java null, unlike the "null" text a live
        // selector gives when no ad fits.
        assertNull(selector.getAd("top"));
        assertNull(selector.getState());
    }
}
