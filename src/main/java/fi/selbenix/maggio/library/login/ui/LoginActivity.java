/*
 * Runs a sign-in screen driven by a LoginViewConfiguration from the user profile. Each item in
 * that configuration is a sign-in, registration, forgot-password or browser-link entry, and the
 * current item decides which of six text fields are shown, which top buttons appear and which
 * other items become bottom buttons. Submitting the current item checks its fields by position and
 * then passes the values to LoginViewServiceHelper, which answers through the listener callbacks
 * near the end of the class. A successful sign-in, the automatic sign-in after registration, or a
 * VIEW link carrying a token or a username and password starts an entitlements refresh. The
 * activity registers as a listener on the DistEntitlementsProvider and finishes with RESULT_OK
 * once access information updates; failures restore the form and show an alert.
 */
package fi.selbenix.maggio.library.login.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatEditText;

import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.Log;
import fi.selbenix.common.networking.NetworkUtils;
import fi.selbenix.editions.EditionsStaticProvider;
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProvider;
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder;
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider;
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider;
import fi.selbenix.editions.internal.provider.DistributionServiceProvider;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.ActivityRestorationKt;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.login.model.LoginViewItem;
import fi.selbenix.maggio.library.login.model.LoginViewItemButton;
import fi.selbenix.maggio.library.login.model.LoginViewItemField;
import fi.selbenix.maggio.library.login.network.AuthenticationResult;
import fi.selbenix.maggio.library.login.network.ForgotPasswordResponse;
import fi.selbenix.maggio.library.login.network.LoginViewServiceHelper;
import fi.selbenix.maggio.library.login.network.RegistrationResponse;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.OrientationControlActivity;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;
import fi.selbenix.maggio.library.util.UiStringHelper;
import fi.selbenix.maggio.library.util.UiStringMapper;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for all three service requests and for entitlement updates, so each
 * request passes this as its listener.
 */
public class LoginActivity extends OrientationControlActivity implements LoginViewServiceHelper.AuthenticationListener, LoginViewServiceHelper.ForgotPasswordListener, LoginViewServiceHelper.RegistrationListener, IssueAccessInformationProvider.Listener {
    /**
     * Custom IME action ids passed to setImeActionLabel and compared in the editor listener, where
     * they are told apart from each other and from IME_NULL.
     */
    private static final int DONE = 3473873;
    private static final int NEXT = 2524276;
    /**
     * Public request code for starting this screen for a result; back sets RESULT_CANCELED and a
     * completed sync sets RESULT_OK.
     */
    public static final int REQUEST_SIGN_IN = 1;
    private LinearLayout mBottomButtonView;
    /**
     * The item whose form is shown. It stays null when the profile has no configuration, and
     * type-switch buttons replace it.
     */
    private LoginViewItem mCurrentLoginViewItem;
    private TextView mGenericInformation;
    private View mGenericInformationContainer;
    private TextView mGenericInformationTitle;
    private View mLoginFormView;
    private LoginViewConfiguration mLoginViewConfiguration;
    private LoginViewServiceHelper mLoginViewServiceHelper;
    private TextView mProgressTextView;
    private View mProgressView;
    /**
     * Fixed text fields in layout order. Configured fields map onto them by index, so the i-th
     * field of the current item always reads and writes mTextFields[i].
     */
    private AppCompatEditText[] mTextFields;
    private TextView mTitleTextView;
    private LinearLayout mTopButtonView;
    protected UserProfile mUserProfile;
    protected final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    private final UiStringMapper mUiStringMapper = UiStringMapper.INSTANCE;
    private final IAppdataNetworking mAppdataNetworking = EditionsStaticProvider.INSTANCE.getAppdataNetworking().get();
    /**
     * Not final and null-checked before use; this activity listens to it from refreshEntitlements
     * until a successful sync or onDestroy.
     */
    private DistEntitlementsProvider mDistEntitlementsProvider = DistEntitlementsProviderHolder.INSTANCE.getDistEntitlementsProvider();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityRestorationKt.startLaunchActivityIfNeeded(this, savedInstanceState);
        super.onCreate(savedInstanceState);
        setTitle(this.mLocaleContext.getString(R.string.ui_title_activity_login));
        setContentView(R.layout.m_activity_login);
        // Created before setupActionBar and the configuration lookups, which both read from the
        // profile.
        this.mUserProfile = UserProfile.newInstance(this);
        setupActionBar();
        this.mLoginViewServiceHelper = new LoginViewServiceHelper(this.mAppdataNetworking, ProductAccessInformationProvider.INSTANCE, DistributionServiceProvider.INSTANCE);
        // Index matters more than the view id: the first configured field always uses m_email and
        // the second uses m_password, whatever their names are.
        this.mTextFields = new AppCompatEditText[]{findViewById(R.id.m_email), findViewById(R.id.m_password), findViewById(R.id.m_field3), findViewById(R.id.m_field4), findViewById(R.id.m_field5), findViewById(R.id.m_field6)};
        this.mLoginFormView = findViewById(R.id.m_login_form);
        this.mProgressView = findViewById(R.id.m_login_progress);
        this.mProgressTextView = (TextView) findViewById(R.id.m_login_progress_text);
        this.mTitleTextView = (TextView) findViewById(R.id.m_title);
        this.mTopButtonView = (LinearLayout) findViewById(R.id.m_top_buttons);
        this.mBottomButtonView = (LinearLayout) findViewById(R.id.m_bottom_buttons);
        this.mGenericInformationContainer = findViewById(R.id.m_generic_information_container);
        this.mGenericInformationTitle = (TextView) findViewById(R.id.m_generic_information_title);
        this.mGenericInformation = (TextView) findViewById(R.id.m_generic_information);
        // Without a configuration, mCurrentLoginViewItem stays null and configureViews sets up
        // only the title.
        this.mLoginViewConfiguration = this.mUserProfile.getLoginViewConfiguration(this.mLocaleContext);
        LoginViewConfiguration loginViewConfiguration = this.mLoginViewConfiguration;
        if (loginViewConfiguration != null) {
            // The form always opens on the SIGN_IN item; the other items are reached through
            // switch buttons.
            this.mCurrentLoginViewItem = loginViewConfiguration.getItem(LoginViewItem.Type.SIGN_IN);
        }
        // A launching link with credentials starts the sync before configureViews runs, so the
        // form is set up behind the progress view.
        checkLoginFromExternalURL(getIntent());
        configureViews();
    }

    @Override
    public void onDestroy() {
        // Also removed here because a failed sync keeps the listener registered; this way the
        // provider no longer holds the activity after it is destroyed.
        DistEntitlementsProvider distEntitlementsProvider = this.mDistEntitlementsProvider;
        if (distEntitlementsProvider != null) {
            distEntitlementsProvider.removeAccessInformationUpdatesListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A login link delivered to a running instance goes through the same check as the
        // launching intent.
        checkLoginFromExternalURL(intent);
    }

    @Override
    public void onBackPressed() {
        // Tells the caller the sign-in was abandoned before the default back handling finishes the
        // activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The web view may hand back a login link carrying a token or credentials
        if (resultCode == WebViewActivity.KEY_LOGIN_RESULT_CODE && data != null) {
            checkLoginFromExternalURL(data);
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ColorConfiguration colors = this.mUserProfile.getUIConfiguration().getColorsConfiguration();
            colors.setActionBarStyle(actionBar);
            // The status bar takes the dark primary colour for the current theme; a missing action
            // bar ends creation with IllegalStateException instead.
            getWindow().setStatusBarColor(colors.getColorPrimaryDark().colorForCurrentTheme(this));
            actionBar.setDisplayHomeAsUpEnabled(true);
            return;
        }
        throw new IllegalStateException("Could not get action bar.");
    }

    private void checkLoginFromExternalURL(Intent intent) {
        Uri uri;
        // Only VIEW intents with a data URI are read, so a plain launch or any other action leaves
        // the profile untouched.
        if ("android.intent.action.VIEW".equals(intent.getAction()) && (uri = intent.getData()) != null) {
            // A token takes precedence over other parameters. For example,
            // ?token=abc&displayname=Guest stores Guest as the user name and abc as the token
            // authorization, ignores any username or password parameters, and refreshes
            // entitlements.
            String accessToken = uri.getQueryParameter("token");
            if (accessToken != null) {
                String name = uri.getQueryParameter("displayname");
                if (name != null) {
                    this.mUserProfile.setUserName(name);
                }
                this.mUserProfile.setTokenAuthorization(accessToken);
                refreshEntitlements();
                return;
            }
            String username = uri.getQueryParameter("username");
            String password = uri.getQueryParameter("password");
            // Both parameters are needed; a link with only one of them does nothing and leaves the
            // form as it is.
            if (username != null && password != null) {
                this.mUserProfile.setBasicAuthorization(NetworkUtils.encodeBasicAuthorization(username, password));
                // Written after the authorization: a user name change redraws the settings.
                this.mUserProfile.setUserName(username);
                refreshEntitlements();
            }
        }
    }

    private void refreshEntitlements() {
        // showProgressView clears the progress text, so the sync message must be set after it.
        showProgressView(true);
        this.mProgressTextView.setText(this.mLocaleContext.getString(R.string.ui_login_issue_sync));
        DistEntitlementsProvider distEntitlementsProvider = this.mDistEntitlementsProvider;
        if (distEntitlementsProvider != null) {
            // Registered before the refresh is triggered, so an update delivered during that call
            // still reaches this activity.
            distEntitlementsProvider.addAccessInformationUpdatesListener(this);
            this.mDistEntitlementsProvider.refreshEntitlementsIgnoringExpiry();
        }
    }

    /**
     * Reached only from the two provider callbacks, and only refreshEntitlements registers this
     * activity, which it does only when the provider is non-null, so the field is non-null here.
     */
    private void onSyncCompleted(boolean success) {
        if (success) {
            // The sign-in's sync has its answer: the refresh below updates these entitlements
            // again, which would sign in again, and so on, while this activity lives.
            this.mDistEntitlementsProvider.removeAccessInformationUpdatesListener(this);
            // Hands the sign-in on to the entitlements provider, as the paywall sign-in does: it
            // fetches the signed-in user's JWT, which the saved-articles list sends.
            EntitlementsProvider entitlementsProvider = Provider.entitlementsProvider.get();
            if (entitlementsProvider != null) {
                entitlementsProvider.userSignIn();
            }
            finishWithOkResult();
            return;
        }
        // On failure the form comes back but the listener stays registered, so a later update from
        // the provider still completes the sign-in.
        showProgressView(false);
        showExceptionAsAlert(this.mLocaleContext.getString(R.string.ui_error_connection_error), null);
    }

    public void finishWithOkResult() {
        // Returns the launching intent as the result data.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    private void configureViews() {
        // The title comes from UiStringHelper for the current item, and setTextForTextView hides
        // the view when that title is empty.
        String signInFormTitle = UiStringHelper.getSignInFormTitle(this.mUiStringMapper, this.mUserProfile, this.mCurrentLoginViewItem);
        setTextForTextView(signInFormTitle, this.mTitleTextView);
        LoginViewItem loginViewItem = this.mCurrentLoginViewItem;
        if (loginViewItem != null) {
            configureFields(loginViewItem.fields);
            configureTopButtons(this.mCurrentLoginViewItem.buttons, this.mCurrentLoginViewItem.getType());
        }
        LoginViewConfiguration loginViewConfiguration = this.mLoginViewConfiguration;
        if (loginViewConfiguration != null) {
            String genericInformation = loginViewConfiguration.genericInformation;
            // A null or empty text leaves the information container as it was; the configuration
            // does not change on a switch, so this section stays the same across items.
            if (genericInformation != null && genericInformation.length() > 0) {
                configureGenericInformation(this.mLoginViewConfiguration.genericInformationTitle, genericInformation);
            }
            // Every item except the current one becomes a bottom button, so switching moves the
            // previous current item into the bottom list.
            ArrayList<LoginViewItem> otherItems = getOtherItems(this.mLoginViewConfiguration.items, this.mCurrentLoginViewItem);
            configureBottomButtons(otherItems);
        }
    }

    private static void setTextForTextView(String str, TextView textView) {
        // Both null and empty hide the view with GONE, so it takes no space in the layout.
        if (!TextUtils.isEmpty(str)) {
            textView.setText(str);
            textView.setVisibility(View.VISIBLE);
            return;
        }
        textView.setVisibility(View.GONE);
    }

    /**
     * Compares by reference, not equals. For example, items [SIGN_IN, REGISTER, FORGOT_PASSWORD]
     * with SIGN_IN current give [REGISTER, FORGOT_PASSWORD]; a null current item keeps all of
     * them.
     */
    private static ArrayList<LoginViewItem> getOtherItems(LoginViewItem[] items, LoginViewItem currentItem) {
        ArrayList<LoginViewItem> otherItems = new ArrayList<>();
        for (LoginViewItem item : items) {
            if (item != currentItem) {
                otherItems.add(item);
            }
        }
        return otherItems;
    }

    /**
     * Routes a submit by item type; any other type, such as a browser item, does nothing.
     */
    private void attemptPrimaryAction(LoginViewItem.Type type) {
        if (type == LoginViewItem.Type.REGISTER) {
            attemptRegister();
        } else if (type == LoginViewItem.Type.FORGOT_PASSWORD) {
            attemptForgotPassword();
        } else if (type == LoginViewItem.Type.SIGN_IN) {
            attemptLogin();
        }
    }

    private void attemptLogin() {
        // validateFields stops at the first empty field and marks it, so nothing is sent until
        // every configured field has text.
        if (!validateFields(this.mCurrentLoginViewItem)) {
            return;
        }
        String username = getStringFromFieldType("username", this.mCurrentLoginViewItem);
        String email = getStringFromFieldType("email", this.mCurrentLoginViewItem);
        String password = getStringFromFieldType("password", this.mCurrentLoginViewItem);
        // A form without a username field logs in with the email text. For example, fields [email,
        // password] send the email as the user name. Only the name is trimmed; the password is
        // sent exactly as typed.
        if (username == null) {
            username = email;
        }
        if (username != null) {
            username = username.trim();
        }
        performLogin(username, password);
    }

    private void attemptForgotPassword() {
        if (!validateFields(this.mCurrentLoginViewItem)) {
            return;
        }
        String email = getStringFromFieldType("email", this.mCurrentLoginViewItem);
        if (email != null) {
            email = email.trim();
        }
        // validateFields has already read this item's fields, so a null item would have failed
        // before reaching this point.
        Assertions.assertTrue(this.mCurrentLoginViewItem != null);
        performForgotPassword(email, this.mCurrentLoginViewItem.url);
    }

    private void attemptRegister() {
        if (!validateFields(this.mCurrentLoginViewItem)) {
            return;
        }
        Assertions.assertTrue(this.mCurrentLoginViewItem != null);
        // validateFields already rejects an item with more fields than text fields, so the map is
        // non-null here. Field names are the keys, so if two fields share a name only the later
        // value is kept.
        HashMap<String, String> fieldValues = getFieldValues(this.mCurrentLoginViewItem);
        performRegister(fieldValues, this.mCurrentLoginViewItem.url);
    }

    /**
     * Walks fields and text fields together by index and returns the text of the first field whose
     * name matches, or null when no field has that name. For example, fields [email, password]
     * with type password return the text of mTextFields[1].
     */
    private String getStringFromFieldType(String type, LoginViewItem loginViewItem) {
        LoginViewItemField[] fields = loginViewItem.fields;
        int i = 0;
        for (LoginViewItemField field : fields) {
            if (i >= this.mTextFields.length) {
                Log.error("Invalid field configuration.");
                return null;
            }
            AppCompatEditText appCompatEditText = this.mTextFields[i];
            if (field.name.equals(type)) {
                return appCompatEditText.getText().toString();
            }
            i++;
        }
        return null;
    }

    /**
     * Clears each field's old error as it goes and stops at the first empty field, setting an
     * error on it and focusing it; later fields are not checked on that pass. An empty password
     * gets the incorrect-password message instead of the field-required one.
     */
    private boolean validateFields(LoginViewItem loginViewItem) {
        LoginViewItemField[] fields = loginViewItem.fields;
        int i = 0;
        for (LoginViewItemField field : fields) {
            if (i >= this.mTextFields.length) {
                Log.error("Invalid field configuration.");
                return false;
            }
            AppCompatEditText editText = this.mTextFields[i];
            editText.setError(null);
            String text = editText.getText().toString();
            if (TextUtils.isEmpty(text)) {
                String errorMessage = field.name.equals("password") ? this.mLocaleContext.getString(R.string.ui_error_incorrect_password) : this.mLocaleContext.getString(R.string.ui_error_field_required);
                editText.setError(errorMessage);
                editText.requestFocus();
                return false;
            }
            i++;
        }
        return true;
    }

    /**
     * Unlike getStringFromFieldType, this trims every value, so registration also sends a trimmed
     * password.
     */
    private HashMap<String, String> getFieldValues(LoginViewItem loginViewItem) {
        HashMap<String, String> fieldValues = new HashMap<>();
        LoginViewItemField[] fields = loginViewItem.fields;
        int i = 0;
        for (LoginViewItemField field : fields) {
            if (i >= this.mTextFields.length) {
                Log.error("Invalid field configuration.");
                return null;
            }
            String value = this.mTextFields[i].getText().toString();
            fieldValues.put(field.name, value.trim());
            i++;
        }
        return fieldValues;
    }

    private void performLogin(String email, String password) {
        // The progress view is shown inside performAuthenticationRequest, not here.
        performAuthenticationRequest(email, password);
    }

    private void performForgotPassword(String email, String forgotPasswordURL) {
        // The progress view hides the form while the request runs, so it cannot be submitted again
        // until the callback restores it.
        showProgressView(true);
        this.mLoginViewServiceHelper.performForgotPasswordRequest(email, forgotPasswordURL, this);
    }

    private void performRegister(HashMap<String, String> fieldValues, String registrationURL) {
        showProgressView(true);
        this.mLoginViewServiceHelper.performRegisterUserRequest(fieldValues, registrationURL, this);
    }

    /**
     * The last visible field's keyboard action submits the form; every other field's action moves
     * focus forward.
     */
    private void setActionLabelForField(AppCompatEditText appCompatEditText, boolean isLastElement) {
        if (isLastElement) {
            appCompatEditText.setImeActionLabel(this.mLocaleContext.getString(R.string.ui_action_done), DONE);
        } else {
            appCompatEditText.setImeActionLabel(this.mLocaleContext.getString(R.string.ui_action_next), NEXT);
        }
    }

    /**
     * A switch on a String uses equals, so names are case-sensitive. A username field gets the
     * email keyboard, and any name outside these three gets plain text input.
     */
    private static void setInputTypeForField(AppCompatEditText appCompatEditText, LoginViewItemField field) {
        String str = field.name;
        switch (str) {
            case "username":
            case "email":
                appCompatEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                return;
            case "password":
                appCompatEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                return;
            default:
                appCompatEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                return;
        }
    }

    /**
     * Resets all fields first (clearing error and text, then hiding), then shows one field per
     * configured entry in order, so switching items never leaves old input behind. For example,
     * two fields give index 0 NEXT moving to index 1, index 1 DONE submitting, and indices 2 to 5
     * hidden. Configured fields beyond the sixth are never shown.
     */
    private void configureFields(LoginViewItemField[] fieldArray) {
        int i = 0;
        while (i < this.mTextFields.length) {
            AppCompatEditText appCompatEditText = this.mTextFields[i];
            // A missing view ends setup at that point, which also skips the padding view below.
            if (appCompatEditText == null) {
                return;
            }
            appCompatEditText.setError(null);
            appCompatEditText.setVisibility(View.GONE);
            appCompatEditText.setText("");
            if (i < fieldArray.length) {
                LoginViewItemField loginViewItemField = fieldArray[i];
                int j = i + 1;
                // j is the index to focus next and also the count of fields set up so far, so it
                // reaches the array length only at the last field.
                boolean isLastElement = j >= fieldArray.length;
                appCompatEditText.setOnEditorActionListener(getListenerForTextField(isLastElement, j, this.mCurrentLoginViewItem));
                appCompatEditText.setHint(this.mUiStringMapper.getResourceString(loginViewItemField.label));
                appCompatEditText.setVisibility(View.VISIBLE);
                // The underline is grey when unfocused and the accent colour when focused; the
                // negated attribute makes the first state match any state without focus.
                appCompatEditText.setSupportBackgroundTintList(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_focused}, new int[]{android.R.attr.state_focused}}, new int[]{Color.GRAY, this.mUserProfile.getUIConfiguration().getColorsConfiguration().getColorAccent().colorForCurrentTheme(this)}));
                setInputTypeForField(appCompatEditText, loginViewItemField);
                setActionLabelForField(appCompatEditText, isLastElement);
            }
            i++;
        }
        View buttonsPaddingView = findViewById(R.id.m_login_buttons_padding_view);
        // The padding between fields and buttons is shown only when the item has at least one
        // field.
        if (fieldArray.length > 0) {
            buttonsPaddingView.setVisibility(View.VISIBLE);
        } else {
            buttonsPaddingView.setVisibility(View.GONE);
        }
    }

    /**
     * The item is captured at creation. configureFields gives every visible field a fresh
     * listener, so after a switch the shown fields submit the new item.
     */
    private TextView.OnEditorActionListener getListenerForTextField(final boolean isLastElement, final int nextIndex, final LoginViewItem loginViewItem) {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Fields other than the last react only to NEXT. An index past the array returns
                // false, which leaves the event to default handling.
                if (!isLastElement && actionId == NEXT) {
                    if (nextIndex >= LoginActivity.this.mTextFields.length) {
                        return false;
                    }
                    LoginActivity.this.mTextFields[nextIndex].requestFocus();
                    return true;
                }
                // IME_NULL is sent by keyboards that report no specific action
                if (isLastElement && (actionId == DONE || actionId == EditorInfo.IME_NULL)) {
                    // Submits the captured item's type, the same path the current-type top button
                    // takes.
                    attemptPrimaryAction(loginViewItem.getType());
                    return true;
                }
                return false;
            }
        };
    }

    private void configureGenericInformation(String title, String information) {
        this.mGenericInformationContainer.setVisibility(View.VISIBLE);
        // The title view is only made visible here and never hidden; a null title leaves it as the
        // layout defines it.
        if (title != null) {
            this.mGenericInformationTitle.setVisibility(View.VISIBLE);
            this.mGenericInformationTitle.setText(title);
        }
        this.mGenericInformation.setText(information);
    }

    /**
     * The button for the current type is held back and added last, so it appears after the switch
     * buttons. For example, buttons [SIGN_IN, REGISTER] with SIGN_IN current give REGISTER then
     * SIGN_IN. If several buttons match the current type, only the last of them is added.
     */
    private void configureTopButtons(LoginViewItemButton[] loginViewItemButtonArray, LoginViewItem.Type currentLoginViewType) {
        Button nextInputView;
        this.mTopButtonView.removeAllViews();
        TextView currentView = null;
        for (LoginViewItemButton button : loginViewItemButtonArray) {
            String label = this.mUiStringMapper.getResourceString(button.label);
            // Falls back to the raw label when the mapper has no string for it.
            if (label == null) {
                label = button.label;
            }
            if (button.getType() == currentLoginViewType) {
                View.OnClickListener listener = getListenerForActionButton(button.getType());
                nextInputView = getButton(label, listener);
                currentView = nextInputView;
            } else {
                View.OnClickListener listener2 = getListenerForTypeButton(button.getType());
                nextInputView = getButton(label, listener2);
                this.mTopButtonView.addView(nextInputView);
            }
        }
        if (currentView != null) {
            this.mTopButtonView.addView(currentView);
        }
    }

    private void configureBottomButtons(ArrayList<LoginViewItem> otherItems) {
        this.mBottomButtonView.removeAllViews();
        Iterator<LoginViewItem> it = otherItems.iterator();
        while (it.hasNext()) {
            final LoginViewItem otherItem = it.next();
            // INVALID items are logged and skipped, but they still count in the list size that
            // decides the container's visibility below.
            if (otherItem.getType() == LoginViewItem.Type.INVALID) {
                Log.warn("Login button type not supported");
            } else {
                Button button = null;
                if (otherItem.getType() == LoginViewItem.Type.IN_APP_BROWSER) {
                    String label = otherItem.title;
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            LoginActivity.this.onInAppBrowserButtonClicked(otherItem, view);
                        }
                    };
                    button = getButton(label, listener);
                } else if (otherItem.getType() == LoginViewItem.Type.EXTERNAL_BROWSER) {
                    String label2 = otherItem.title;
                    View.OnClickListener listener2 = new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            LoginActivity.this.onExternalBrowserButtonClicked(otherItem, view);
                        }
                    };
                    button = getButton(label2, listener2);
                } else {
                    // A resource id of -1 means the item has no localized label, so its configured
                    // title is used instead.
                    String label3 = otherItem.getResourceId() == -1 ? otherItem.title : this.mLocaleContext.getString(otherItem.getResourceId());
                    View.OnClickListener listener3 = getListenerForTypeButton(otherItem.getType());
                    button = getButton(label3, listener3);
                }
                String labelText = otherItem.description;
                // An optional description is placed above its button, giving a label-then-button
                // pair for each item.
                if (labelText != null) {
                    TextView parentInformation = getDescriptionLabel(labelText, false);
                    this.mBottomButtonView.addView(parentInformation);
                }
                this.mBottomButtonView.addView(button);
            }
        }
        // Visibility follows the size of the list rather than the number of buttons added.
        if (otherItems.size() == 0) {
            this.mBottomButtonView.setVisibility(View.GONE);
        } else {
            this.mBottomButtonView.setVisibility(View.VISIBLE);
        }
    }

    private void onInAppBrowserButtonClicked(LoginViewItem otherItem, View _button) {
        // Started for a result, so a login link returned by the web view reaches onActivityResult.
        openWebViewActivity(otherItem.url, otherItem.title);
    }

    private void onExternalBrowserButtonClicked(LoginViewItem otherItem, View _button) {
        // No result is requested for this launch.
        CommonIntentLauncher.openUrl(otherItem.url, this);
    }

    private void openWebViewActivity(String url, String title) {
        Intent intent = WebViewActivity.intent(this, url, title);
        startActivityForResult(intent, WebViewActivity.KEY_LOGIN_REQUEST_CODE);
    }

    private Button getButton(String title, View.OnClickListener listener) {
        // Normal button style with no custom text colours.
        return getButton(title, listener, false, 0, 0);
    }

    private Button getButton(String title, View.OnClickListener listener, boolean setStyleColor, int textColorRes, int textColorSelectedRes) {
        // Each button gets the themed button style; weight 1 with MATCH_PARENT lets sibling
        // buttons share the container's space equally. Margins are set left, right and bottom from
        // one dimension, with no top margin.
        Button button = new Button(new ContextThemeWrapper(this, R.style.Maggio_Button));
        ColorConfiguration colors = this.mUserProfile.getUIConfiguration().getColorsConfiguration();
        UiConfiguration uiConfiguration = this.mUserProfile.getUIConfiguration();
        if (setStyleColor) {
            colors.setButtonStyle(button, uiConfiguration.getButtonStyle(false), textColorRes, textColorSelectedRes);
        } else {
            colors.setButtonStyleNormal(button, uiConfiguration.getButtonStyle(false));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        params.setMargins((int) getResources().getDimension(R.dimen.m_button_horizontal_margin), 0, (int) getResources().getDimension(R.dimen.m_button_horizontal_margin), (int) getResources().getDimension(R.dimen.m_button_horizontal_margin));
        button.setLayoutParams(params);
        button.setText(title);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Submits the form for the given type instead of switching to it.
     */
    private View.OnClickListener getListenerForActionButton(LoginViewItem.Type type) {
        return new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                LoginActivity.this.onActionButtonClicked(type, view);
            }
        };
    }

    private void onActionButtonClicked(LoginViewItem.Type type, View button) {
        attemptPrimaryAction(type);
    }

    private View.OnClickListener getListenerForTypeButton(LoginViewItem.Type type) {
        // Both names produce the same switch listener.
        return getListenerForTypeSwitchButton(type);
    }

    private View.OnClickListener getListenerForTypeSwitchButton(final LoginViewItem.Type type) {
        return new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                LoginActivity.this.onTypeSwitchButtonClicked(type, view);
            }
        };
    }

    /**
     * getItem may return null for a type without an item. configureViews then shows no fields or
     * top buttons, and every item becomes a bottom button.
     */
    private void onTypeSwitchButtonClicked(LoginViewItem.Type type, View button) {
        Log.debug("Type: " + type);
        if (this.mLoginViewConfiguration != null) {
            this.mCurrentLoginViewItem = this.mLoginViewConfiguration.getItem(type);
        }
        configureViews();
    }

    /**
     * Bold labels use 16sp and normal ones 14sp; this class only requests normal labels.
     */
    private TextView getDescriptionLabel(String description, boolean bold) {
        TextView label = new TextView(this);
        label.setText(description);
        label.setTypeface(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, bold ? 16.0f : 14.0f);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lParams.setMargins((int) getResources().getDimension(R.dimen.m_button_horizontal_margin), 0, (int) getResources().getDimension(R.dimen.m_button_horizontal_margin), (int) getResources().getDimension(R.dimen.m_button_horizontal_margin));
        label.setLayoutParams(lParams);
        return label;
    }

    /**
     * Swaps the form and the progress view: visibility changes at once, each view fades over the
     * short animation time, and each end listener applies the final visibility again. Showing the
     * progress view also clears its text, so callers set any message afterwards.
     */
    public void showProgressView(final boolean show) {
        int shortAnimTime = getResources().getInteger(17694720);
        this.mLoginFormView.setVisibility(show ? 8 : 0);
        this.mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0.0f : 1.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                LoginActivity.this.mLoginFormView.setVisibility(show ? 8 : 0);
            }
        });
        this.mProgressView.setVisibility(show ? 0 : 8);
        if (show) {
            this.mProgressTextView.setText("");
        }
        this.mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                LoginActivity.this.mProgressView.setVisibility(show ? 0 : 8);
            }
        });
    }

    /**
     * Also used for the automatic sign-in after registration; the answer arrives in
     * onAuthenticationFinished.
     */
    public void performAuthenticationRequest(String email, String password) {
        showProgressView(true);
        this.mLoginViewServiceHelper.performAuthenticationRequest(email, password, this.mUserProfile, this);
    }

    /**
     * The title carries the main text. A message appears only for an exception with a localized
     * message, formatted as the error-code label, a colon and the message; every caller here
     * passes null. A failure in show() is logged, not rethrown.
     */
    public void showExceptionAsAlert(String title, Exception e) {
        String message = null;
        if (e != null) {
            String error = e.getLocalizedMessage();
            if (error != null) {
                String codeString = this.mLocaleContext.getString(R.string.ui_error_code);
                message = codeString + ": " + error;
            } else {
                message = null;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        String resourceString = this.mLocaleContext.getString(R.string.ui_neutral_button_title);
        builder.setNeutralButton(resourceString, null);
        try {
            builder.create().show();
        } catch (Exception e2) {
            Log.error(e2);
        }
    }

    /**
     * For example, {"error":"E_INVALID_CREDENTIALS"} gives the incorrect-password text. An unknown
     * code gives null, and a missing error key throws JSONException, which is logged and also
     * gives null.
     */
    private String getErrorMessageFromJson(String errorJson) {
        String errorMessage = null;
        if (errorJson != null) {
            try {
                JSONObject errorObject = new JSONObject(errorJson);
                String errorString = errorObject.getString("error");
                if ("external_user_not_found".equals(errorString)) {
                    errorMessage = this.mLocaleContext.getString(R.string.ui_external_auth_user_not_found);
                } else if ("E_INVALID_CREDENTIALS".equals(errorString)) {
                    errorMessage = this.mLocaleContext.getString(R.string.ui_error_incorrect_password);
                }
            } catch (JSONException e) {
                Log.warn(e);
            }
        }
        return errorMessage;
    }

    @Override
    public void onAuthenticationFinished(AuthenticationResult result) {
        // On success the progress view stays up and the sync message replaces the form until
        // onSyncCompleted runs.
        if (result.resultType == AuthenticationResult.ResultType.SUCCESS) {
            refreshEntitlements();
            return;
        }
        showProgressView(false);
        String formattedErrorMessage = getErrorMessageFromJson(result.errorJson);
        // Without a known server code, UNAUTHORIZED maps to incorrect password and every other
        // failure maps to a connection error.
        if (formattedErrorMessage == null) {
            if (result.resultType == AuthenticationResult.ResultType.UNAUTHORIZED) {
                formattedErrorMessage = this.mLocaleContext.getString(R.string.ui_error_incorrect_password);
            } else {
                formattedErrorMessage = this.mLocaleContext.getString(R.string.ui_error_connection_error);
            }
        }
        showExceptionAsAlert(formattedErrorMessage, null);
    }

    @Override
    public void onForgotPasswordFinished(ForgotPasswordResponse response) {
        showProgressView(false);
        // A null response is reported as a network error.
        if (response == null) {
            showExceptionAsAlert(this.mLocaleContext.getString(R.string.ui_network_error), null);
        } else if (response.isSuccess()) {
            showExceptionAsAlert(this.mLocaleContext.getString(R.string.ui_forgot_email_success), null);
        } else {
            // The server's error text becomes the alert title as it stands.
            showExceptionAsAlert(response.getError(), null);
        }
    }

    @Override
    public void onRegistrationFinished(RegistrationResponse response) {
        showProgressView(false);
        if (response == null) {
            showExceptionAsAlert(this.mLocaleContext.getString(R.string.ui_network_error), null);
        } else if (response.isSuccess()) {
            // The new account signs in with the credentials handed back, through the form's steps.
            performAuthenticationRequest(response.getUsername(), response.getPassword());
        } else {
            showExceptionAsAlert(response.getError(), null);
        }
    }

    @Override
    public void issueAccessInformationUpdateDidFailWithError(IssueAccessInformationProvider issueAccessInformationProvider, Throwable throwable) {
        // A failed update restores the form and shows a connection error.
        onSyncCompleted(false);
    }

    @Override
    public void issueAccessInformationProviderDidUpdateAccessInformation(IssueAccessInformationProvider issueAccessInformationProvider) {
        // A successful update finishes the activity with RESULT_OK after passing the sign-in on to
        // the entitlements provider.
        onSyncCompleted(true);
    }
}
