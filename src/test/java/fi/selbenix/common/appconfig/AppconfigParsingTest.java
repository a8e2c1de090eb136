/*
 * Parses app configuration JSON in three forms. A whole config goes through the preferences-backed
 * store. A color group is read in both its one-string and its dark/light forms. A layout
 * specification of expression trees and layout nodes goes through the Gson adapters that
 * registerTypeAdapters adds. Each test builds its input as a JSON string and checks the typed
 * values read back. The store must refuse a config that does not parse, and a layout specification
 * must parse to null when enable is false or the operator is unknown.
 */
package fi.selbenix.common.appconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fi.selbenix.common.analytics.http.BoundParameterConsent;
import fi.selbenix.common.appconfig.n3k.ElementPadding;
import fi.selbenix.common.appconfig.n3k.ExpressionOperator;
import fi.selbenix.common.appconfig.n3k.ExpressionTreeAtom;
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode;
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReferenceSpecifier;
import fi.selbenix.common.appconfig.n3k.FloatSide;
import fi.selbenix.common.appconfig.n3k.GsonSetupKt;
import fi.selbenix.common.appconfig.n3k.LayoutNode;
import fi.selbenix.common.appconfig.n3k.LayoutSpecification;
import fi.selbenix.common.appconfig.n3k.ParsedPadding;
import fi.selbenix.common.appconfig.n3k.SizeUnit;
import fi.selbenix.common.appconfig.n3k.StylingContentNode;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppconfigParsingTest {
    /**
     * The alert's modified time carries a fraction of .500. remote_reporting nests an enable rule,
     * for messages starting with keep, inside a Disable rule keyed on the url context key.
     */
    private static final String CONFIG = "{\"app_content_url\":\"http://127.0.0.1/content\",\"app_content_compositions\":[],"
            + "\"book_prefix_url\":\"http://127.0.0.1/books/\","
            + "\"alert\":{\"title\":\"Update\",\"buttons\":[{\"title\":\"OK\",\"actionURL\":\"http://127.0.0.1/store\"}],"
            + "\"identifier\":\"a1\",\"nag_type\":\"always_quit\",\"modified\":\"2024-05-06T07:08:09.500Z\"},"
            + "\"remote_reporting\":[{\"services\":[\"net\"],\"filter_rules\":[{\"action\":\"Disable\",\"context_key\":\"url\","
            + "\"filter_rules\":[{\"action\":\"enable\",\"message_has_prefix\":\"keep\"}]}]}],"
            + "\"analytics_configuration\":{\"bound_parameters\":[{\"type\":\"consent\",\"parameter\":\"sid\",\"value\":"
            + "{\"consent_key\":\"k\",\"if_consent_given\":\"A\",\"if_consent_not_given\":\"B\"}}]}}";

    @Test
    public void storesOnlyConfigsThatParseAndReadsTheirParts() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
        AppconfigStore store = new AppconfigStore(prefs);
        assertTrue(store.setAppConfig(CONFIG));
        // A truncated document does not parse, so setAppConfig returns false, and the lines below
        // show the earlier config is still the stored one.
        assertFalse(store.setAppConfig("{\"app_content_url\":"));

        // A new store over the same preferences reads the stored text back, which shows the config
        // was persisted and not only held in memory.
        Appconfig config = new AppconfigStore(prefs).getAppconfig();
        assertEquals("http://127.0.0.1/content", config.getAppContentUrl().toString());
        assertEquals(AlertDescription.NagType.ALWAYS_QUIT, config.getAlert().getNagType());
        // The .500 fraction is kept as 500 milliseconds in the parsed time.
        assertEquals(1714979289500L, config.getAlert().getModified().getTime());
        // The typed bound parameter shows that the consent parser is applied inside the analytics
        // configuration as well.
        assertTrue(config.getAnalyticsConfig().getBoundParameters()[0] instanceof BoundParameterConsent);

        // For service net with a url context, the Disable rule drops the message drop, while the
        // nested enable rule keeps messages starting with keep.
        assertFalse(RemoteReportingKt.shouldAcceptRemoteReportingEvent(config.getRemoteReporting(), "net", "drop", Collections.singletonMap("url", "x")));
        assertTrue(RemoteReportingKt.shouldAcceptRemoteReportingEvent(config.getRemoteReporting(), "net", "keep", Collections.singletonMap("url", "x")));
        // Without the url context key the Disable rule does not apply, so the message is accepted.
        assertTrue(RemoteReportingKt.shouldAcceptRemoteReportingEvent(config.getRemoteReporting(), "net", "drop", Collections.emptyMap()));
        // A service the rule does not list is accepted.
        assertTrue(RemoteReportingKt.shouldAcceptRemoteReportingEvent(config.getRemoteReporting(), "other", "drop", Collections.singletonMap("url", "x")));
    }

    /**
     * Gson with the layout type adapters from registerTypeAdapters, which both the color and the
     * layout tests need.
     */
    private static Gson n3kGson() {
        GsonBuilder builder = new GsonBuilder();
        GsonSetupKt.registerTypeAdapters(builder);
        return builder.create();
    }

    @Test
    public void colorGroupFromOneColorOrDarkAndLight() {
        Gson gson = n3kGson();
        // A one-string color is RRGGBBAA, so the last pair 80 is the alpha and the color equals
        // #80112233 in Android's AARRGGBB form; dark is the same as light.
        ColorGroup single = gson.fromJson("\"11223380\"", ColorGroup.class);
        assertEquals(Color.parseColor("#80112233"), single.getLight());
        assertEquals(single.getLight(), single.getDark());

        ColorGroup group = gson.fromJson("{\"dark\":\"000000\",\"light\":\"FFFFFF\"}", ColorGroup.class);
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's default configuration is not night mode, so the light color, white, is
        // chosen.
        assertEquals(Color.WHITE, group.colorForCurrentTheme(context));
        Configuration night = new Configuration(context.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES;
        // A context with night mode set picks the dark color, black.
        assertEquals(Color.BLACK, group.colorForCurrentTheme(context.createConfigurationContext(night)));
    }

    /**
     * Builds a specification with one article layout. Its condition compares article's optional
     * width with 10 sp using the given operator. Its styling has column span 2, float right, 4 pt
     * padding, and a spacer followed by an empty container. Every other list and map is empty.
     * enable and operator are parameters so a test can make parsing fail.
     */
    private static String spec(String enable, String operator) {
        String condition = "{\"operation\":{\"operator\":\"" + operator + "\",\"operands\":["
                + "{\"atom\":{\"ref\":{\"name\":\"article\",\"specifier\":{\"name\":[\"width\",true]}}}},"
                + "{\"atom\":{\"n_u\":{\"n\":10,\"u\":\"sp\"}}}]}}";
        String styling = "{\"columnSpan\":{\"atom\":{\"number\":2}},\"bindings\":[],\"squeezeOrder\":[],\"float\":\"right\","
                + "\"padding\":{\"single\":{\"value\":{\"v\":4,\"u\":\"pt\"}}},"
                + "\"content\":{\"content\":[{\"spacer\":{}},{\"container\":{\"content\":[]}}]}}";
        return "{\"enable\":" + enable + ",\"articleLayouts\":[{\"conditional\":" + condition + ",\"content\":" + styling + "}],"
                + "\"fragmentLayouts\":[],\"titleLayouts\":[],\"bannerLayouts\":[],\"colors\":[],\"fonts\":[],\"textStyles\":{},"
                + "\"conditionalDateFormats\":{},\"screenLayouts\":[],\"bindings\":[],\"layoutModifiers\":{},\"templates\":[]}";
    }

    @Test
    public void layoutSpecificationWithExpressionsAndNodes() {
        Gson gson = n3kGson();
        LayoutSpecification spec = gson.fromJson(spec("true", ">="), LayoutSpecification.class);

        // getAsOperation, getAsAtom and the other getAs calls pick the variant that a node holds;
        // >= parses to GTE.
        ExpressionTreeNode.Operation condition = spec.getArticleLayouts().get(0).getConditional().getAsOperation();
        assertEquals(ExpressionOperator.GTE, condition.getOp());
        ExpressionTreeAtom.Reference reference = condition.getP1().getAsAtom().getAtom().getAsReference();
        assertEquals("article", reference.getReference().getName());
        ExpressionTreeReferenceSpecifier specifier = reference.getReference().getSpecifier();
        assertEquals("width", specifier.getAsName().getName());
        // The true in the specifier's ["width",true] pair is what marks it optional.
        assertTrue(specifier.isOptional());
        assertEquals(SizeUnit.SP, condition.getP2().getAsAtom().getAtom().getAsNumberAndUnit().getUnit());

        StylingContentNode styling = spec.getArticleLayouts().get(0).getContent();
        assertEquals(FloatSide.RIGHT, styling.getFloat());
        assertEquals(2.0, styling.getColumnSpan().getAsAtom().getAtom().getAsNumber().getNumber(), 0.0);
        // A single padding holds one value for all sides, here 4 pt.
        ParsedPadding.Value padding = ((ElementPadding.Single) styling.getPadding()).getPadding().getAsValue();
        assertEquals(4.0, padding.getAmount(), 0.0);
        assertEquals(SizeUnit.PT, padding.getUnit());
        // The spacer is a singleton object, so it compares equal to INSTANCE.
        assertEquals(LayoutNode.Spacer.INSTANCE, styling.getContent().getContent().get(0));
        assertTrue(styling.getContent().getContent().get(1) instanceof LayoutNode.ContainerContent);

        // enable false yields null rather than a disabled specification.
        assertNull(gson.fromJson(spec("false", ">="), LayoutSpecification.class));
        // % is not an accepted operator, so the whole specification yields null.
        assertNull(gson.fromJson(spec("true", "%"), LayoutSpecification.class));
    }
}
