/*
 * Binds the m_activity_web_login layout, a LinearLayout root with one WebView child, through the
 * same inflate and bind entry points as the other bindings. bind requires the WebView and throws
 * NullPointerException naming its ID when it is missing.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MActivityWebLoginBinding {
    private final LinearLayout rootView;
    public final WebView loginWebView;

    private MActivityWebLoginBinding(LinearLayout rootView, WebView loginWebView) {
        this.rootView = rootView;
        this.loginWebView = loginWebView;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MActivityWebLoginBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MActivityWebLoginBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches here; parent only shapes layout parameters, and addView
        // below attaches when asked, which needs a non-null parent.
        View root = inflater.inflate(R.layout.m_activity_web_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MActivityWebLoginBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.login_web_view;
            WebView loginWebView = (WebView) ViewBindings.findChildViewById(rootView, id);
            if (loginWebView == null) {
                break missingId;
            }

            // Reached only when the WebView was found; casting the root to LinearLayout can still
            // throw ClassCastException for another root type.
            return new MActivityWebLoginBinding((LinearLayout) rootView, loginWebView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
