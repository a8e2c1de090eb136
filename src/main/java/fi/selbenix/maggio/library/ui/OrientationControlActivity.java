/*
 * Base activity that applies a screen-orientation policy on creation and lets subclasses switch
 * between that default and free rotation, or show and hide the support action bar. Whether the
 * device counts as a phone is decided by a string resource.
 */
package fi.selbenix.maggio.library.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import fi.selbenix.maggio.library.standalone.R;

import kotlin.jvm.internal.Intrinsics;

public class OrientationControlActivity extends AppCompatActivity {
    public final void enableFullOrientationSupport() {
        // Lets the system choose the orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private final boolean isPhone() {
        // Compares the device_type resource with the literal "phone"; any other value is treated
        // as a non-phone device.
        return Intrinsics.areEqual(getResources().getString(R.string.device_type), "phone");
    }

    public final void setDefaultOrientationSupport() {
        if (isPhone()) {
            // Phones are locked to portrait and other devices rotate freely.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            enableFullOrientationSupport();
        }
    }

    public final void hideActionBar() {
        ActionBar supportActionBar = getSupportActionBar();
        // Activities without a support action bar are left unchanged.
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Applied right after the superclass setup, so every subclass starts with the default
        // policy unless it changes it later.
        setDefaultOrientationSupport();
    }

    public final void showActionBar() {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.show();
        }
    }
}
