/*
 * Models a rectangular area that JSON stores as left, top, width and height and that is held as an
 * Android RectF with left, top, right and bottom edges. The JSON constructor turns width and
 * height into right and bottom edges, and serialization converts them back through width() and
 * height().
 */
package fi.selbenix.maggio.reader.model;

import android.graphics.RectF;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentDataArea extends BaseModel {

    /**
     * Package-private, so code in this package can reach it without the accessor; null until
     * parsed or set.
     */
    RectF mArea;

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        // With a null area no keys are written, so jsonRepresentation fails the key check.
        if (mArea != null) {
            json.put("left", mArea.left);
            json.put("top", mArea.top);
            json.put("width", mArea.width());
            json.put("height", mArea.height());
        }
        return json;
    }

    public ContentDataArea() {
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("left");
        keys.add("top");
        keys.add("width");
        keys.add("height");
        return keys;
    }

    public ContentDataArea(JSONObject json)
            throws JSONParsingException, JSONException {
        super(json);
        // Values are read as doubles and narrowed to float, so fine fractions may be rounded.
        float left = (float) json.getDouble("left");
        float top = (float) json.getDouble("top");
        float width = (float) json.getDouble("width");
        float height = (float) json.getDouble("height");
        // Example: left 10, top 20, width 100 and height 50 give RectF(10, 20, 110, 70), which
        // serializes back to width 100 and height 50.
        mArea = new RectF(left, top, left + width, top + height);
    }

    public RectF getArea() {
        return mArea;
    }

    public void setArea(RectF area) {
        mArea = area;
    }

    @Override
    public String toString() {
        return "ContentDataArea@"
            + Integer.toHexString(hashCode())
            + "{ area='" + mArea + "' }";
    }
}
