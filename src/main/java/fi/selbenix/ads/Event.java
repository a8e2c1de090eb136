package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An analytics event as stored: the name is a JSON array of name parts, for example
 * ["ad","impression"], the parameters a JSON object, and the time in seconds since the epoch.
 */
public class Event {
    /**
     * Turned into text at construction, so later changes to the passed JSON do not reach the
     * event.
     */
    final String nameJSON;
    final String parametersJSON;
    final long timestamp;

    public Event(@NonNull JSONArray name, @Nullable JSONObject parameters, long timestamp) {
        this.nameJSON = name.toString();
        // Absent parameters stay null rather than becoming "{}".
        this.parametersJSON = parameters != null ? parameters.toString() : null;
        this.timestamp = timestamp;
    }

    @NonNull
    @Override
    public String toString() {
        return "Event{name=" + nameJSON + ", parameters=" + parametersJSON + ", timestamp=" + timestamp + "}";
    }
}
