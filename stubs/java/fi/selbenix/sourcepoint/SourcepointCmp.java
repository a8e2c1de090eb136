// Stand-in for the optional sourcepoint module (the Sourcepoint consent management platform), which
// this build does not include. The library checks that the class exists (maggio/library/Dependencies.kt)
// and, for a config with cmp_config and no privacy_policy, builds the class m_external_cmp names by
// reflection with a (String, Context, CmpPresentationHelper) constructor as its ExternalCmp. This plain
// stand-in shows a consent choice (accept or reject) through the presentation helper, keeps the choice
// in its own preferences and hands it back to the consent listeners. As a consent platform keeps one
// consent per device, every instance tells its listeners when the stored choice changes, whichever
// instance made it.
package fi.selbenix.sourcepoint;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.common.privacypolicy.CmpPresentationHelper;
import fi.selbenix.common.privacypolicy.ExternalCmp;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONException;
import org.json.JSONObject;

public final class SourcepointCmp implements ExternalCmp {
    private static final String CONSENT = "consent";

    private final Context context;
    private final CmpPresentationHelper presentationHelper;
    private final SharedPreferences preferences;
    private final String title;
    private final List<PrivacyPolicyConsentListener> listeners = new ArrayList<>();
    // Held here: the preferences keep their change listeners only weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener choiceChanged = (stored, key) -> {
        if (CONSENT.equals(key)) {
            for (PrivacyPolicyConsentListener listener : new ArrayList<>(listeners)) {
                listener.onPrivacyPolicyChanged(getIabString(), getUsString(), getAcceptedKeys());
            }
        }
    };
    private View shown;

    public SourcepointCmp(String jsonConfig, Context context, CmpPresentationHelper presentationHelper) {
        this.context = context;
        this.presentationHelper = presentationHelper;
        this.preferences = context.getSharedPreferences("SourcepointCmp", Context.MODE_PRIVATE);
        this.preferences.registerOnSharedPreferenceChangeListener(choiceChanged);
        String configTitle;
        try {
            configTitle = new JSONObject(jsonConfig).optString("title", "Privacy");
        } catch (JSONException e) {
            configTitle = "Privacy";
        }
        this.title = configTitle;
    }

    /** The provider key of cmp_config this CMP answers to. */
    @Override
    public String getId() {
        return "sp";
    }

    /** Shows the choice while none is made; the completion runs once it is made, or at once. */
    @Override
    public void opportuneTimeToDisplayConsentDialog(Function0<Unit> completion) {
        if (preferences.contains(CONSENT) || shown != null) {
            completion.invoke();
        } else {
            show(completion);
        }
    }

    @Override
    public void showPrivacyPolicy() {
        if (shown == null) {
            show(null);
        }
    }

    private void show(Function0<Unit> completion) {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(Color.WHITE);
        view.setPadding(48, 48, 48, 48);
        TextView text = new TextView(context);
        text.setTextColor(Color.BLACK);
        text.setText(title);
        view.addView(text);
        for (boolean accept : new boolean[] {true, false}) {
            Button button = new Button(context);
            button.setText(accept ? "Accept" : "Reject");
            button.setOnClickListener(v -> choose(accept, completion));
            view.addView(button);
        }
        shown = view;
        presentationHelper.showView(view);
    }

    private void choose(boolean accept, Function0<Unit> completion) {
        preferences.edit().putBoolean(CONSENT, accept).apply();
        presentationHelper.removeView(shown);
        shown = null;
        if (completion != null) {
            completion.invoke();
        }
    }

    @Override
    public void addListener(PrivacyPolicyConsentListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The app's own consent key once accepted, none otherwise. */
    @Override
    public List<String> getAcceptedKeys() {
        return preferences.getBoolean(CONSENT, false) ? Collections.singletonList("richie") : Collections.emptyList();
    }

    @Override
    public String getAnalyticsPrivacyPolicyConsentString() {
        return String.join(",", getAcceptedKeys());
    }

    @Override
    public boolean hasPrivacyConsentForKey(String key) {
        return getAcceptedKeys().contains(key);
    }

    /** No IAB TCF string: this stand-in has no vendor list. */
    @Override
    public String getIabString() {
        return "";
    }

    /** The IAB US privacy string: notice given, opted out unless accepted. */
    @Override
    public String getUsString() {
        return !preferences.contains(CONSENT) ? "" : preferences.getBoolean(CONSENT, false) ? "1YNN" : "1YYN";
    }
}
