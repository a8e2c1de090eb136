package fi.selbenix.maggio.reader.model;

import com.google.gson.Gson;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.crosswords.CrosswordsPageModel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Reads a page's content data file: {"links": [area and url objects], "crosswords": [...]}.
 */
public final class ContentDataParser {
    private ContentDataParser() {
    }

    /**
     * Links that fail to parse are left out. Null when the file cannot be read or is not JSON.
     */
    public static ContentData parse(File file) {
        try {
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            JSONObject root = new JSONObject(json);
            ArrayList<ContentDataLink> links = null;
            // Without a links key the links stay null; with one, the list may be empty.
            if (root.has("links")) {
                links = new ArrayList<>();
                for (JSONObject linkJson : BaseModel.jsonObjectArray(root.optJSONArray("links"))) {
                    try {
                        links.add(new ContentDataLink(linkJson));
                    } catch (Exception e) {
                        Log.warn("Invalid link in " + file + ": " + e.getMessage());
                    }
                }
            }
            // Gson maps the whole root object, not just the crosswords array.
            CrosswordsPageModel crosswords = root.has("crosswords") ? new Gson().fromJson(json, CrosswordsPageModel.class) : null;
            return new ContentData(links, crosswords);
        } catch (Exception e) {
            Log.error("Reading content data " + file + " failed", e);
            return null;
        }
    }
}
