/*
 * Builds a horizontal strip from an inflated layout with a message text and an underlined access
 * button. The background, divider, text and button are tinted from the two colors given at
 * construction. Callers set both texts and attach the click listener afterwards through the
 * accessors.
 */
package fi.selbenix.maggio.library.news.paywall;

import kotlin.jvm.internal.Intrinsics;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;


/**
 * Lint is silenced because the only constructor also takes colors besides the context, so the view
 * cannot be created from XML.
 */
@SuppressLint("ViewConstructor")
public final class PaywallMeterStripView extends LinearLayout {

    private final TextView textView;
    private final Button getAccessButton;

    public PaywallMeterStripView(Context context, int backgroundColor, int textColor) {
        super(context);

        // Inflating into this view must come first, because every findViewById below looks inside
        // the inflated children.
        inflate(getContext(), R.layout.m_paywall_meter_strip, this);

        LinearLayout container = findViewById(R.id.m_paywall_meter_strip);
        textView = findViewById(R.id.m_paywall_meter_strip_text);
        getAccessButton = findViewById(R.id.m_paywall_meter_strip_button);
        View divider = findViewById(R.id.m_paywall_meter_separator);

        divider.setBackgroundColor(textColor);
        container.setBackgroundColor(backgroundColor);
        textView.setTextColor(textColor);

        getAccessButton.setTextColor(textColor);
        // OR-ing the flag keeps the button's existing paint flags and only adds the underline.
        getAccessButton.setPaintFlags(getAccessButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    public final void setOnGetAccessClickListener(View.OnClickListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        getAccessButton.setOnClickListener(listener);
    }

    public final CharSequence getGetAccessText() {
        return getAccessButton.getText();
    }

    public final CharSequence getText() {
        return textView.getText();
    }

    public final void setGetAccessText(CharSequence text) {
        getAccessButton.setText(text);
    }

    public final void setText(CharSequence text) {
        textView.setText(text);
    }
}
