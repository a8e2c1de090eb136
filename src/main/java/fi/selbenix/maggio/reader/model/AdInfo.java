/*
 * Holds an ad package description (an identifier, a package URL and a byte size) and maps it to
 * and from a JSON object with the keys identifier, packageURL and byteSize. The JSON constructor
 * lets BaseModel check that all three keys are present before it reads them. Serialization adds to
 * the object BaseModel starts with, so BaseModel.jsonRepresentation can check the output against
 * the same key list.
 */
package fi.selbenix.maggio.reader.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo extends BaseModel {

    private String mIdentifier;
    private URL mPackageURL;
    private long mByteSize;

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        // A null identifier or URL leaves its key out, and jsonRepresentation then rejects the
        // object for a missing required key; byteSize is always written, and it is 0 by default.
        if (mIdentifier != null) {
            json.put("identifier", mIdentifier);
        }
        if (mPackageURL != null) {
            json.put("packageURL", mPackageURL.toString());
        }
        json.put("byteSize", mByteSize);
        return json;
    }

    /**
     * Leaves the identifier and URL null and the size 0, so both must be set before
     * jsonRepresentation can succeed.
     */
    public AdInfo() {
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        // These names must match the keys written and read in this class, since both construction
        // and serialization are checked against this list.
        keys.add("identifier");
        keys.add("packageURL");
        keys.add("byteSize");
        return keys;
    }

    public AdInfo(JSONObject json) throws JSONParsingException, JSONException {
        super(json);
        mIdentifier = json.getString("identifier");
        try {
            // A string that java.net.URL cannot parse, such as one with no scheme, is reported as
            // JSONParsingException rather than MalformedURLException.
            mPackageURL = new URL(json.getString("packageURL"));
        } catch (MalformedURLException exception) {
            throw new JSONParsingException("Malformed URL", exception);
        }
        mByteSize = json.getLong("byteSize");
    }

    public long getByteSize() {
        return mByteSize;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public URL getPackageURL() {
        return mPackageURL;
    }

    public void setByteSize(long byteSize) {
        mByteSize = byteSize;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public void setPackageURL(URL packageURL) {
        mPackageURL = packageURL;
    }

    @Override
    public String toString() {
        return "AdInfo@"
            + Integer.toHexString(super.hashCode())
            + "{ identifier='" + mIdentifier + "', url='" + mPackageURL + "', size=" + mByteSize
            + " }";
    }
}
