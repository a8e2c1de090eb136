/*
 * Declares the calls each analytics backend takes: setup with a Context, session start, end and
 * resume, single events, attribute changes and the user's signed-in state.
 */
package fi.selbenix.common.analytics;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

/**
 * One analytics backend that the app's events are sent to.
 */
public interface LibraryEventLogger {
    void onCreate(Context context);

    void startSession();

    void endSession();

    void resumeSession();

    void onEvent(Event event);

    void addExternalAttributes(Map<String, Object> externalAttributes);

    void removeExternalAttribute(String attribute);

    void setGlobalAttributes(JSONObject attributes);

    void setSignedIn(boolean signedIn);
}
