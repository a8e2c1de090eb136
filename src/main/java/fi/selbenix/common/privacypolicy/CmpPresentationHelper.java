package fi.selbenix.common.privacypolicy;

import android.view.View;

/**
 * Lets a consent management platform show its view in the app's UI and take it away again.
 */
public interface CmpPresentationHelper {
    void showView(View view);

    void removeView(View view);
}
