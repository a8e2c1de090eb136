/*
 * Wraps the m_closeable_webview_with_toolbar layout with typed references to its LinearLayout
 * root, a close button and an appcompat Toolbar. inflate builds the view tree and hands it to
 * bind, and bind can also take an existing tree. bind finds both children by id and throws, naming
 * the first missing one, if either is absent.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MCloseableWebviewWithToolbarBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button mCloseableWebviewCloseButton;

    @NonNull
    public final Toolbar mCloseableWebviewToolbar;

    private MCloseableWebviewWithToolbarBinding(@NonNull LinearLayout rootView,
            @NonNull Button mCloseableWebviewCloseButton,
            @NonNull Toolbar mCloseableWebviewToolbar) {
        this.rootView = rootView;
        this.mCloseableWebviewCloseButton = mCloseableWebviewCloseButton;
        this.mCloseableWebviewToolbar = mCloseableWebviewToolbar;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MCloseableWebviewWithToolbarBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MCloseableWebviewWithToolbarBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false gives the root layout params suited to parent without
        // attaching it; attaching happens on the next lines.
        View root = inflater.inflate(R.layout.m_closeable_webview_with_toolbar, parent, false);
        // parent must be non-null whenever attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MCloseableWebviewWithToolbarBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required child view that is missing.
        int id;
        missingId: {
            // The close button is checked before the toolbar, so if both are missing the error
            // names the close button.
            id = R.id.m_closeable_webview_close_button;
            Button mCloseableWebviewCloseButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (mCloseableWebviewCloseButton == null) {
                break missingId;
            }

            id = R.id.m_closeable_webview_toolbar;
            Toolbar mCloseableWebviewToolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
            if (mCloseableWebviewToolbar == null) {
                break missingId;
            }

            // The root is cast only here, after both lookups succeed, so a root that is not a
            // LinearLayout throws ClassCastException at this point.
            return new MCloseableWebviewWithToolbarBinding((LinearLayout) rootView,
                    mCloseableWebviewCloseButton, mCloseableWebviewToolbar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
