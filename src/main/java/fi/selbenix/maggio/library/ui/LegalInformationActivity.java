/*
 * Shows the app's license texts, loaded from a raw resource, in a single text view.
 */
package fi.selbenix.maggio.library.ui;

import android.os.Bundle;
import android.widget.TextView;

import fi.selbenix.common.Helpers;
import fi.selbenix.maggio.library.ActivityRestorationKt;
import fi.selbenix.maggio.library.standalone.R;

public final class LegalInformationActivity extends OrientationControlActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called with the saved state before super.onCreate, ahead of any layout being set.
        ActivityRestorationKt.startLaunchActivityIfNeeded(this, savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_activity_legal_information);
        ((TextView) findViewById(R.id.legalInformationTextView)).setText(Helpers.loadRawStringResource(this, R.raw.licenses));
    }
}
