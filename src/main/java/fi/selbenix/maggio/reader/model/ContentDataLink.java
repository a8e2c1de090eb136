/*
 * Extends an area with a link URL, so the JSON form holds left, top, width, height and url. Each
 * method calls the ContentDataArea version first and then adds the url key or field, which keeps
 * the required key list and the written object in step.
 */
package fi.selbenix.maggio.reader.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentDataLink extends ContentDataArea {

    private URL mURL;

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        // A null URL leaves out url, which makes jsonRepresentation throw.
        if (mURL != null) {
            json.put("url", mURL.toString());
        }
        return json;
    }

    public ContentDataLink() {
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        // Five keys in all; BaseModel checks them before the url is parsed, so a missing url fails
        // as a missing key rather than in URL parsing.
        keys.add("url");
        return keys;
    }

    public ContentDataLink(JSONObject json)
            throws JSONParsingException, JSONException {
        super(json);
        try {
            // An unparsable url is rethrown as JSONParsingException after the area has already
            // been set by the superclass constructor.
            mURL = new URL(json.getString("url"));
        } catch (MalformedURLException exception) {
            throw new JSONParsingException("Invalid URL", exception);
        }
    }

    public URL getURL() {
        return mURL;
    }

    public void setURL(URL url) {
        mURL = url;
    }

    @Override
    public String toString() {
        return "ContentDataLink@"
            + Integer.toHexString(hashCode())
            + "{ url='" + mURL + "', area='" + getArea() + "' }";
    }
}
