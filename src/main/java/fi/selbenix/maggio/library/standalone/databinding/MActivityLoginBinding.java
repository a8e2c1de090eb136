/*
 * Gives typed, final references to the sixteen child views of the m_activity_login layout, whose
 * root must be a LinearLayout: six AppCompatEditText inputs, four TextViews, four LinearLayouts, a
 * ScrollView and a Space. inflate produces the view tree and hands it to bind. bind resolves every
 * child by ID and passes them, in parameter order, to the private constructor. A binding is
 * all-or-nothing: either every field is set or bind throws, naming the first ID it could not find.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MActivityLoginBinding {
    /**
     * Root of the layout, returned by getRoot; taken from the view passed to bind after a cast.
     */
    private final LinearLayout rootView;
    public final LinearLayout mBottomButtons;
    public final AppCompatEditText mEmail;
    public final AppCompatEditText mField3;
    public final AppCompatEditText mField4;
    public final AppCompatEditText mField5;
    public final AppCompatEditText mField6;
    public final TextView mGenericInformation;
    public final LinearLayout mGenericInformationContainer;
    public final TextView mGenericInformationTitle;
    /**
     * A Space draws nothing, yet bind still requires it, so removing it from the layout makes bind
     * throw.
     */
    public final Space mLoginButtonsPaddingView;
    public final ScrollView mLoginForm;
    public final LinearLayout mLoginProgress;
    public final TextView mLoginProgressText;
    public final AppCompatEditText mPassword;
    public final TextView mTitle;
    public final LinearLayout mTopButtons;

    /**
     * Sixteen child parameters plus the root, many sharing a type, so type checking cannot catch
     * swapped arguments. The order here must match the call at the end of bind exactly, or fields
     * would point at the wrong views.
     */
    private MActivityLoginBinding(LinearLayout rootView, LinearLayout mBottomButtons,
            AppCompatEditText mEmail, AppCompatEditText mField3, AppCompatEditText mField4,
            AppCompatEditText mField5, AppCompatEditText mField6, TextView mGenericInformation,
            LinearLayout mGenericInformationContainer, TextView mGenericInformationTitle,
            Space mLoginButtonsPaddingView, ScrollView mLoginForm, LinearLayout mLoginProgress,
            TextView mLoginProgressText, AppCompatEditText mPassword, TextView mTitle,
            LinearLayout mTopButtons) {
        // Each assignment copies a reference only; the views stay owned by the root's hierarchy.
        this.rootView = rootView;
        this.mBottomButtons = mBottomButtons;
        this.mEmail = mEmail;
        this.mField3 = mField3;
        this.mField4 = mField4;
        this.mField5 = mField5;
        this.mField6 = mField6;
        this.mGenericInformation = mGenericInformation;
        this.mGenericInformationContainer = mGenericInformationContainer;
        this.mGenericInformationTitle = mGenericInformationTitle;
        this.mLoginButtonsPaddingView = mLoginButtonsPaddingView;
        this.mLoginForm = mLoginForm;
        this.mLoginProgress = mLoginProgress;
        this.mLoginProgressText = mLoginProgressText;
        this.mPassword = mPassword;
        this.mTitle = mTitle;
        this.mTopButtons = mTopButtons;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        // Shorthand for a detached inflate with no parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false to the inflater means the root is returned and not yet attached, so bind
        // receives the layout root; parent only contributes layout parameters.
        View root = inflater.inflate(R.layout.m_activity_login, parent, false);
        // Attaching is a separate step; requesting it with a null parent fails with
        // NullPointerException at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks sixteen IDs in field order, from m_bottom_buttons to m_top_buttons, stopping at the
     * first lookup that returns null. Because id is set before each lookup, the break leaves it on
     * the failing ID. A layout lacking both m_field4 and m_password reports only m_field4, because
     * it is checked earlier.
     */
    @NonNull
    public static MActivityLoginBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.m_bottom_buttons;
            LinearLayout mBottomButtons = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (mBottomButtons == null) {
                break missingId;
            }

            id = R.id.m_email;
            AppCompatEditText mEmail = (AppCompatEditText) ViewBindings.findChildViewById(rootView, id);
            if (mEmail == null) {
                break missingId;
            }

            id = R.id.m_field3;
            AppCompatEditText mField3 = (AppCompatEditText) ViewBindings.findChildViewById(rootView, id);
            if (mField3 == null) {
                break missingId;
            }

            id = R.id.m_field4;
            AppCompatEditText mField4 = (AppCompatEditText) ViewBindings.findChildViewById(rootView, id);
            if (mField4 == null) {
                break missingId;
            }

            id = R.id.m_field5;
            AppCompatEditText mField5 = (AppCompatEditText) ViewBindings.findChildViewById(rootView, id);
            if (mField5 == null) {
                break missingId;
            }

            id = R.id.m_field6;
            AppCompatEditText mField6 = (AppCompatEditText) ViewBindings.findChildViewById(rootView, id);
            if (mField6 == null) {
                break missingId;
            }

            id = R.id.m_generic_information;
            TextView mGenericInformation = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mGenericInformation == null) {
                break missingId;
            }

            id = R.id.m_generic_information_container;
            LinearLayout mGenericInformationContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (mGenericInformationContainer == null) {
                break missingId;
            }

            id = R.id.m_generic_information_title;
            TextView mGenericInformationTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mGenericInformationTitle == null) {
                break missingId;
            }

            id = R.id.m_login_buttons_padding_view;
            Space mLoginButtonsPaddingView = (Space) ViewBindings.findChildViewById(rootView, id);
            if (mLoginButtonsPaddingView == null) {
                break missingId;
            }

            id = R.id.m_login_form;
            ScrollView mLoginForm = (ScrollView) ViewBindings.findChildViewById(rootView, id);
            if (mLoginForm == null) {
                break missingId;
            }

            id = R.id.m_login_progress;
            LinearLayout mLoginProgress = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (mLoginProgress == null) {
                break missingId;
            }

            id = R.id.m_login_progress_text;
            TextView mLoginProgressText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mLoginProgressText == null) {
                break missingId;
            }

            id = R.id.m_password;
            AppCompatEditText mPassword = (AppCompatEditText) ViewBindings.findChildViewById(rootView, id);
            if (mPassword == null) {
                break missingId;
            }

            id = R.id.m_title;
            TextView mTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mTitle == null) {
                break missingId;
            }

            id = R.id.m_top_buttons;
            LinearLayout mTopButtons = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (mTopButtons == null) {
                break missingId;
            }

            // All sixteen lookups succeeded to reach this line. The root is cast last, so a root
            // that is not a LinearLayout throws ClassCastException here rather than a missing-view
            // error.
            return new MActivityLoginBinding((LinearLayout) rootView, mBottomButtons, mEmail, mField3,
                    mField4, mField5, mField6, mGenericInformation, mGenericInformationContainer,
                    mGenericInformationTitle, mLoginButtonsPaddingView, mLoginForm, mLoginProgress,
                    mLoginProgressText, mPassword, mTitle, mTopButtons);
        }
        // Runs only after a break out of the labeled block; the message carries the resource name
        // of the ID that failed.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
