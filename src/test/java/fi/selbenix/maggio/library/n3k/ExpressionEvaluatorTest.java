/*
 * Builds expression trees as JSON text, parses them into ExpressionTreeNode with a Gson carrying
 * the library's type adapters, and evaluates them against a DefaultContext. The helpers ref, num
 * and op build JSON fragments that nest into one another, and eval puts the per-test names over
 * the standard functions map, so a test name replaces a standard one with the same key. The tests
 * check arithmetic on Ints, list and map lookups, calls, unit scaling, comparisons and boolean
 * operators, and how unbound names and out-of-range indexes end.
 */
package fi.selbenix.maggio.library.n3k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode;
import fi.selbenix.common.appconfig.n3k.GsonSetupKt;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpressionEvaluatorTest {
    /**
     * One Gson is built once and shared by every test, since it holds no per-test state.
     */
    private static final Gson GSON = gson();

    /**
     * The adapters are registered on the builder before create(), because a built Gson's adapters
     * are fixed.
     */
    private static Gson gson() {
        GsonBuilder builder = new GsonBuilder();
        GsonSetupKt.registerTypeAdapters(builder);
        return builder.create();
    }

    /**
     * The specifier is pasted in as raw JSON text, not quoted, so callers pass an object such as
     * {"name":["count",false]}, and null leaves the specifier key out. The name is pasted in
     * unescaped, so it must not contain a quote or a backslash.
     */
    private static String ref(String name, String specifier) {
        return "{\"atom\":{\"ref\":{\"name\":\"" + name + "\"" + (specifier == null ? "" : ",\"specifier\":" + specifier) + "}}}";
    }

    /**
     * Double concatenation writes num(3) as {"atom":{"number":3.0}}, so every number built here
     * reaches the evaluator as a double.
     */
    private static String num(double n) {
        return "{\"atom\":{\"number\":" + n + "}}";
    }

    /**
     * Each operation built here has exactly two operands, in the order given.
     */
    private static String op(String operator, String a, String b) {
        return "{\"operation\":{\"operator\":\"" + operator + "\",\"operands\":[" + a + "," + b + "]}}";
    }

    /**
     * Any evaluation error is rethrown unchanged, which is what lets assertThrows see the
     * EvaluationError subtypes.
     */
    private static Object eval(String json, Map<String, Object> names) throws Exception {
        Map<String, Object> all = new HashMap<>(FunctionKt.makeStandardFunctionsMap(() -> Locale.ROOT));
        all.putAll(names);
        // Asset lookups always return null, and date formatters and fonts are empty, so only
        // names, standard functions and the ValueScaler(2.0, 1.5) can affect a result.
        EvaluationContext context = new DefaultContext(
                new AssetAccess(name -> null, name -> null, name -> null),
                new DateFormatters(Collections.emptyMap(), Collections.emptyMap()),
                new Fonts(Collections.emptyList()),
                new ValueScaler(2.0, 1.5),
                new MapNamespace(all),
                new TypefaceMetrics());
        return ExpressionEvaluatorKt.evaluate(GSON.fromJson(json, ExpressionTreeNode.class), context);
    }

    @Test
    public void evaluatesArithmeticReferencesCallsAndUnits() throws Exception {
        Map<String, Object> names = new HashMap<>();
        names.put("items", Arrays.asList("a", "b", "c"));
        Map<String, Object> self = new HashMap<>();
        self.put("index", 2);
        names.put("self", self);

        // (items.count + self.index) * 2: list count and map lookups, Ints stay Ints
        String count = ref("items", "{\"name\":[\"count\",false]}");
        String index = ref("self", "{\"name\":[\"index\",false]}");
        // count is 3 and self.index is 2, so (3 + 2) * 2 = 10. The expected value is an Integer,
        // so a Double 10.0 would not be equal and the test would fail.
        assertEquals(10, eval(op("*", op("+", count, index), ref("two", null)), merge(names, "two", 2)));
        // items[1], a call of a standard function and a size in pixels scaled to points
        assertEquals("b", eval(ref("items", "{\"index\":[" + num(1) + ",false]}"), names));
        // Both arguments are doubles from num, so max returns the Double 5.0.
        assertEquals(5.0, eval(ref("max", "{\"call\":[[" + num(3) + "," + num(5) + "],false]}"), names));
        // 10 px evaluates to 5.0 under the ValueScaler(2.0, 1.5) that eval sets up.
        assertEquals(5.0, eval("{\"atom\":{\"n_u\":{\"n\":10,\"u\":\"px\"}}}", names));
        // comparisons and boolean operators
        assertEquals(true, eval(op("&&", op(">=", count, num(3)), op("==", index, num(2))), names));
        // 3 < 3.0 and 2 != 2.0 are both false.
        assertEquals(false, eval(op("||", op("<", count, num(3)), op("!=", index, num(2))), names));
    }

    @Test
    public void missingValuesFallBackOrFail() throws Exception {
        // This map stays empty, so every reference below is unbound unless merge adds a name.
        Map<String, Object> names = new HashMap<>();
        // an unbound name is null, and ?? gives the right side for it
        assertEquals("fallback", eval(op("??", ref("missing", null), "{\"atom\":{\"string\":\"fallback\"}}"), names));
        // an optional step on a missing value gives null; a required one is an error
        assertNull(eval(ref("missing", "{\"name\":[\"x\",true]}"), names));
        // The same lookup as above, but with the optional flag false, throws instead of giving
        // null.
        assertThrows(EvaluationError.MissingReferenceValue.class, () -> eval(ref("missing", "{\"name\":[\"x\",false]}"), names));
        // an index past the end of the list is an error
        assertThrows(EvaluationError.IndexOutOfBounds.class,
                () -> eval(ref("items", "{\"index\":[" + num(3) + ",false]}"), merge(names, "items", Arrays.asList(1, 2))));
    }

    /**
     * merge returns a copy, so the names map passed in is never changed between assertions.
     */
    private static Map<String, Object> merge(Map<String, Object> names, String key, Object value) {
        Map<String, Object> copy = new HashMap<>(names);
        copy.put(key, value);
        return copy;
    }
}
