/*
 * Thin wrappers around Android calls that exist only from API 30; callers must check the SDK level
 * themselves before calling them.
 */
package fi.selbenix.maggio.library.util;

import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.RequiresApi;

abstract public class ApiCompatHelper {
    @RequiresApi(30)
    public static void setSystemBarsAppearance(WindowInsetsController windowInsetsController, int lightStatusBar) {
        // The mask limits the change to the light-status-bar bit, so passing 0 clears it and
        // passing the flag sets it.
        windowInsetsController.setSystemBarsAppearance(lightStatusBar, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    @RequiresApi(api = 30)
    public static void setInitialSurroundingSubText(EditorInfo editorInfo, CharSequence subText) {
        // Declares the sub-text as starting at offset 0 of the editor's full text.
        editorInfo.setInitialSurroundingSubText(subText, 0);
    }
}
