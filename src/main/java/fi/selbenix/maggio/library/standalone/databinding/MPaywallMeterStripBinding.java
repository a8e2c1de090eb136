/*
 * Binds the m_paywall_meter_strip layout, a LinearLayout holding a separator view, a button and a
 * text view. bind resolves those three children by ID and also exposes the root as
 * mPaywallMeterStrip. Any absent child makes bind throw a NullPointerException naming its
 * resource.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MPaywallMeterStripBinding {
    private final LinearLayout rootView;

    /**
     * Typed as plain View, so callers get no widget-specific methods on it.
     */
    public final View mPaywallMeterSeparator;

    /**
     * Refers to the same object as rootView.
     */
    public final LinearLayout mPaywallMeterStrip;

    public final Button mPaywallMeterStripButton;

    public final TextView mPaywallMeterStripText;

    private MPaywallMeterStripBinding(LinearLayout rootView, View mPaywallMeterSeparator,
            LinearLayout mPaywallMeterStrip, Button mPaywallMeterStripButton,
            TextView mPaywallMeterStripText) {
        this.rootView = rootView;
        this.mPaywallMeterSeparator = mPaywallMeterSeparator;
        this.mPaywallMeterStrip = mPaywallMeterStrip;
        this.mPaywallMeterStripButton = mPaywallMeterStripButton;
        this.mPaywallMeterStripText = mPaywallMeterStripText;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static MPaywallMeterStripBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MPaywallMeterStripBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Never attached during inflation; attachToParent true adds it through parent.addView and
        // then needs a non-null parent.
        View root = inflater.inflate(R.layout.m_paywall_meter_strip, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MPaywallMeterStripBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.m_paywall_meter_separator;
            // The separator is checked first, so a missing separator is reported even when the
            // button and text are missing too.
            View mPaywallMeterSeparator = ViewBindings.findChildViewById(rootView, id);
            if (mPaywallMeterSeparator == null) {
                break missingId;
            }

            // Runs after the separator check: a root that is not a LinearLayout still reports a
            // missing separator first if one is absent, and otherwise throws ClassCastException
            // here.
            LinearLayout mPaywallMeterStrip = (LinearLayout) rootView;

            id = R.id.m_paywall_meter_strip_button;
            Button mPaywallMeterStripButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (mPaywallMeterStripButton == null) {
                break missingId;
            }

            id = R.id.m_paywall_meter_strip_text;
            TextView mPaywallMeterStripText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mPaywallMeterStripText == null) {
                break missingId;
            }

            return new MPaywallMeterStripBinding((LinearLayout) rootView, mPaywallMeterSeparator,
                    mPaywallMeterStrip, mPaywallMeterStripButton, mPaywallMeterStripText);
        }
        // id names whichever of the separator, button or text lookups returned null first.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
