/*
 * Gives typed access to the two child views of the m_activity_launch layout, whose root is a
 * LinearLayout. inflate creates the layout, optionally attaches it, and passes it to bind, which
 * looks up both children by ID and throws an exception naming the first one missing.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MActivityLaunchBinding {
    private final LinearLayout rootView;
    public final TextView launchActivityConnectionError;
    public final ProgressBar launchActivityProgressBar;

    private MActivityLaunchBinding(LinearLayout rootView, TextView launchActivityConnectionError,
            ProgressBar launchActivityProgressBar) {
        this.rootView = rootView;
        this.launchActivityConnectionError = launchActivityConnectionError;
        this.launchActivityProgressBar = launchActivityProgressBar;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MActivityLaunchBinding inflate(@NonNull LayoutInflater inflater) {
        // Creates a detached view: no parent for layout parameters and no attachment.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MActivityLaunchBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here, so parent only supplies layout parameters and the
        // call returns the new root instead of the parent. Attaching happens separately below;
        // attachToParent true with a null parent throws NullPointerException at addView.
        View root = inflater.inflate(R.layout.m_activity_launch, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MActivityLaunchBinding bind(@NonNull View rootView) {
        // Set before each lookup so that, after a break, it names the view that was not found.
        int id;
        missingId: {
            id = R.id.launch_activity_connection_error;
            TextView launchActivityConnectionError = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (launchActivityConnectionError == null) {
                break missingId;
            }

            id = R.id.launch_activity_progress_bar;
            ProgressBar launchActivityProgressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (launchActivityProgressBar == null) {
                break missingId;
            }

            // The root cast comes last, so a root that is not a LinearLayout throws
            // ClassCastException only after both children were found.
            return new MActivityLaunchBinding((LinearLayout) rootView, launchActivityConnectionError,
                    launchActivityProgressBar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
