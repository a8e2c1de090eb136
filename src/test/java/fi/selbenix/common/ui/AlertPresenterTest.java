/*
 * Checks under Robolectric that a "once" alert, presented twice with the same list on the same
 * activity, opens a dialog only on the first call.
 */
package fi.selbenix.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import fi.selbenix.common.appconfig.AlertDescription;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Server alerts by nag type: a "once" alert shows the first time it is presented, and not again. */
@RunWith(RobolectricTestRunner.class)
public class AlertPresenterTest {
    @Test
    public void onceAlertShowsTheFirstTimeOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<AlertDescription> alerts = List.of(new AlertDescription("New: the weekend crossword",
                List.of(new AlertDescription.Button("OK", null)), "crossword-2024-05", null, "once", null));

        AlertPresenter.INSTANCE.presentAlerts(activity, alerts, null);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        shown.dismiss();

        AlertPresenter.INSTANCE.presentAlerts(activity, alerts, null);
        // ShadowDialog keeps every dialog shown during the test, dismissed ones included, so any
        // second showing would raise this count to 2.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
