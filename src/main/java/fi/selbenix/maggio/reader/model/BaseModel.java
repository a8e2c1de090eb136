/*
 * Base for the JSON-backed model classes: each subclass appends its keys to requiredJSONKeys, adds
 * its fields in jsonRepresentationInternal and reads them in its JSON constructor after calling
 * this one. The JSON constructor checks the required keys and keeps the source object until
 * awakeFromJSONRepresentation() passes it once to the overridable hook and drops it.
 * jsonRepresentation applies the same key check to the subclass output, so reading and writing
 * enforce one key list.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.common.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseModel {

    /**
     * Set only by the JSON constructor and cleared after the first awake call; it is null for
     * objects built with the no-arg constructor.
     */
    private JSONObject mSourceJSONRepresentation;

    /**
     * Hook for subclasses that need the source JSON after construction; it receives null when no
     * object is stored.
     */
    public void awakeFromJSONRepresentation(JSONObject json) {
        // default implementation is empty
    }

    public boolean isValidJSON(JSONObject json) throws JSONParsingException {
        for (String key : requiredJSONKeys()) {
            try {
                // org.json's get throws JSONException for an absent key, so the catch below
                // reports missing keys; both paths throw JSONParsingException, so the method
                // either returns true or throws.
                if (json.get(key) == null) {
                    throw new JSONParsingException("Invalid JSON for "
                            + this
                            + ": '"
                            + json
                            + "' is missing key '"
                            + key
                            + "'");
                }
            } catch (JSONException exception) {
                throw new JSONParsingException("Invalid JSON for "
                        + this
                        + ": '"
                        + json
                        + "' is missing key '"
                        + key
                        + "'", exception);
            }
        }
        return true;
    }

    /**
     * Final, so every serialization passes the key check; output missing a required key is logged
     * and turned into JSONException. Example: an AdInfo with no package URL omits packageURL and
     * fails here.
     */
    public final JSONObject jsonRepresentation() throws JSONException {
        JSONObject json = jsonRepresentationInternal();
        try {
            if (!isValidJSON(json)) {
                Log.warn("Invalid JSON for '"
                        + this
                        + "', json: '"
                        + json
                        + "'. Required keys '"
                        + requiredJSONKeys()
                        + "'.");
                throw new JSONException("Invalid internal JSON representation");
            }
        } catch (JSONParsingException exception) {
            Log.warn("Invalid JSON for '"
                    + this
                    + "', json: '"
                    + json
                    + "'. Required keys '"
                    + requiredJSONKeys()
                    + "'.", exception);
            throw new JSONException("Invalid internal JSON representation");
        }
        return json;
    }

    public JSONObject jsonRepresentationInternal() throws JSONException {
        return new JSONObject();
    }

    public ArrayList<String> requiredJSONKeys() {
        return new ArrayList<>();
    }

    /**
     * Runs before the subclass constructor body, so requiredJSONKeys and toString dispatch to the
     * subclass while its fields still hold defaults; the key list therefore has to be built
     * without reading fields, and the message shows default field values.
     */
    public BaseModel(JSONObject json) throws JSONParsingException, JSONException {
        if (!isValidJSON(json)) {
            throw new JSONParsingException("Invalid JSON dictionary for "
                    + this
                    + ": '"
                    + json
                    + "'");
        }
        mSourceJSONRepresentation = json;
    }

    public BaseModel() {
    }

    /**
     * Call after construction from JSON; a second call, or a call on an object made with the
     * no-arg constructor, passes null to the hook.
     */
    public final void awakeFromJSONRepresentation() {
        awakeFromJSONRepresentation(mSourceJSONRepresentation);
        mSourceJSONRepresentation = null;
    }

    /**
     * Returns an empty list for a null array and skips elements that are not JSON objects,
     * printing the stack trace, so the result can be shorter than the array; for example, [{}, 5,
     * {}] gives two items.
     */
    public static ArrayList<JSONObject> jsonObjectArray(JSONArray array) {
        ArrayList<JSONObject> items = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
                try {
                    items.add(array.getJSONObject(i));
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        }
        return items;
    }

}
