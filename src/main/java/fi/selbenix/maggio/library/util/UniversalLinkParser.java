/*
 * Maps a link to a typed navigation target by running a supplied JavaScript parser in an embedded
 * Duktape engine. The engine is created once per instance and reused by every parse call. The
 * script text is evaluated again on each call, followed by a call to its parse function. The JSON
 * that parse returns is read by its result_type into a section front, an article or an edition.
 * Anything unrecognised or failing becomes None. invalidate closes the engine, so it belongs after
 * the last parse.
 */
package fi.selbenix.maggio.library.util;

import com.google.gson.Gson;
import com.squareup.duktape.Duktape;

import fi.selbenix.common.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class UniversalLinkParser {
    private final String universalLinkParserJs;
    private final Duktape jsEngine;

    public UniversalLinkParser(String universalLinkParserJs) {
        this.universalLinkParserJs = universalLinkParserJs;
        Duktape duktape = Duktape.create();
        this.jsEngine = duktape;
    }

    private final UniversalLinkParserResult tryParse(String link) throws JSONException {
        // The link is passed as a quoted JS string literal so it cannot alter the script
        Object evaluated = jsEngine.evaluate(universalLinkParserJs + " \n JSON.stringify(parse(" + JSONObject.quote(link) + "));");
        // Any non-string evaluation result is treated as no match.
        String jsonString = evaluated instanceof String ? (String)evaluated : null;
        if(jsonString == null) {
            return UniversalLinkParserResult.None.INSTANCE;
        }

        Map paramsMap = null;
        // A blank string, or the literal text "null" or "undefined" from JSON.stringify, also
        // means no match.
        int strEmpty = !StringsKt.isBlank(jsonString) && !"null".equals(jsonString) && !"undefined".equals(jsonString) ? 0 : 1;
        if(strEmpty != 0) {
            return UniversalLinkParserResult.None.INSTANCE;
        }

        JSONObject data = new JSONObject(jsonString);
        String type = data.optString("result_type");
        if("none".equals(type)) {
            return UniversalLinkParserResult.None.INSTANCE;
        }

        if(type != null) {
            // The switch runs on hash codes, and each case re-checks the string with equals, so a
            // colliding type name falls through to None.
            switch(type.hashCode()) {
                case -1321516977: {
                    if(!type.equals("section_front")) {
                        break;
                    }

                    // An id takes precedence over a url when both are present.
                    if(data.has("id")) {
                        return new UniversalLinkParserResult.SectionFront(data.getString("id"));
                    }

                    if(data.has("url")) {
                        JSONObject urlJson = data.getJSONObject("url");
                        String path = urlJson.optString("path");
                        Gson gson = new Gson();
                        JSONObject paramsObject = urlJson.optJSONObject("params");
                        // Missing or non-object params are parsed as "{}", giving an empty map.
                        String paramsJson = paramsObject == null ? null : paramsObject.toString();
                        if(paramsJson == null) {
                            paramsJson = "{}";
                        }

                        Object params = gson.fromJson(paramsJson, HashMap.class);
                        if(params instanceof Map) {
                            paramsMap = (Map)params;
                        }

                        // Gson reads every number as a Double, so whole numbers are taken from the
                        // JSON object to keep their integer type.
                        if(paramsMap != null && paramsObject != null) {
                            Iterator<String> keys = paramsObject.keys();
                            while(keys.hasNext()) {
                                String key = keys.next();
                                Object value = paramsObject.opt(key);
                                // Example: {"page":2} comes out of Gson as 2.0 and is replaced
                                // with the Integer 2. A value like 2.5 stays a Double.
                                if(value instanceof Integer || value instanceof Long) {
                                    paramsMap.put(key, value);
                                }
                            }
                        }

                        if(paramsMap == null) {
                            paramsMap = MapsKt.emptyMap();
                        }

                        return new UniversalLinkParserResult.SectionFrontUrl(path, paramsMap);
                    }

                    // A section front with neither an id nor a url ends as None.
                    break;
                }
                case -732377866: {
                    if(!type.equals("article") || !data.has("id")) {
                        break;
                    }

                    String id = data.getString("id");
                    return new UniversalLinkParserResult.Article(id);
                }
                case -1887963714: {
                    if(type.equals("edition") && data.has("id")) {
                        String id = data.optString("id");
                        // A missing or non-numeric page_number defaults to page 1.
                        int pageNumber = data.optInt("page_number", 1);
                        return new UniversalLinkParserResult.Edition(id, pageNumber);
                    }

                    break;
                }
                // Unknown result types map to None.
                default: {
                    return UniversalLinkParserResult.None.INSTANCE;
                }
            }
        }

        return UniversalLinkParserResult.None.INSTANCE;
    }

    public final UniversalLinkParserResult parse(String url) {
        UniversalLinkParserResult result;
        try {
            result = this.tryParse(url);
        }
        catch(Exception e) {
            // Script errors and malformed JSON both raise exceptions that end up here, so callers
            // get None instead of an exception.
            Log.debug("Error evaluating js " + e);
            result = UniversalLinkParserResult.None.INSTANCE;
        }

        return result;
    }

    public final String getUniversalLinkParserJs() {
        return this.universalLinkParserJs;
    }

    /**
     * Releases the native engine; parse must not be called on this instance afterwards.
     */
    public final void invalidate() {
        jsEngine.close();
    }
}
