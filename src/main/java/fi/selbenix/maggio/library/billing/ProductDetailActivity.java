/*
 * Shows a publication's cover, texts and purchase options, and returns the outcome of a purchase
 * or restore to the caller. onCreate reads product ids, texts and cover data from the launching
 * intent and builds a ViewModel with this activity as its Events listener. It passes that
 * ViewModel and the product ids to a PurchaseManager, which is disposed in onDestroy. The screen
 * then follows the Events callbacks: onInitialLayout fills texts and adds a button per button
 * model, onBusy swaps content for a busy overlay, and onPurchase or onRestore finish with a
 * result. A successful sign-in result is passed straight back.
 */
package fi.selbenix.maggio.library.billing;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.ui.ScaledImageUrlProvider;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.ActivityRestorationKt;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.billing.viewmodel.ButtonViewModel;
import fi.selbenix.maggio.library.billing.viewmodel.StringProvider;
import fi.selbenix.maggio.library.billing.viewmodel.ViewModel;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.ActivityHelpers;
import fi.selbenix.maggio.library.ui.ImageLoading;
import fi.selbenix.maggio.library.ui.OrientationControlActivity;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.util.UiStringHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class ProductDetailActivity extends OrientationControlActivity implements ViewModel.Events {
    /**
     * Source-only annotation that limits the purchase type argument to the two constants below; it
     * adds no runtime check.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PURCHASE_TYPE_PURCHASE, PURCHASE_TYPE_RESTORE})
    public @interface PurchaseType {}

    public static final int PURCHASE_TYPE_PURCHASE = 0;
    public static final int PURCHASE_TYPE_RESTORE = 1;

    /**
     * Result extra keys for the success message and for the PurchaseType of the completed
     * operation, both set by finish(String, int); KEY_DISPLAY_LOGIN is read from the launching
     * intent instead.
     */
    public static final String KEY_PURCHASE_DETAILS = "purchase_details";
    public static final String KEY_PURCHASE_TYPE = "purchase_type";
    public static final String KEY_DISPLAY_LOGIN = "display_login";

    public static final int REQUEST_INAPP_BILLING_PURCHASE = 4328;

    /**
     * Title size in scaled pixels, applied in onInitialLayout over whatever size the layout gives
     * the title view.
     */
    public static final int TITLE_TEXT_SIZE_SP = 18;
    private View mContainerView;
    private TextView mDescriptionTextView;
    private TextView mPurchasesDescriptionTextView;
    private LinearLayout mPurchasesButtonsContainer;
    private View mIssueView;
    private IntSize mCoverSize;
    private String mCoverURL;
    private PurchaseManager mPurchaseManager;
    private FrameLayout mBusyView;
    private UserProfile mUserProfile;
    private View mSignInCardView;
    private View mPurchasesCardView;
    /**
     * Fetched once, when the activity object is created, and used for every localized string on
     * this screen.
     */
    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

    /**
     * Adds a purchase button to the purchases buttons container.
     */
    private void addPurchaseButton(final ButtonViewModel buttonViewModel) {
        Button purchaseButton = addPurchasesButton();

        purchaseButton.setText(buttonViewModel.getTitle());
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A button model without a product makes the button inert: no purchase starts and
                // no analytics event is written.
                if (buttonViewModel.getProduct() == null) {
                    return;
                }
                mPurchaseManager.purchase(buttonViewModel.getProduct());

                // The event is written right after the request is handed off, so it records the
                // start whatever the outcome.
                LibraryAnalytics.INSTANCE.write(Event.create("IAP Purchase Began"));
            }
        });
    }

    private void configurePurchasesView() {
        // Runs once per restore or purchase button model, so the card title is set again each time
        // with the same text.
        mPurchasesCardView.setVisibility(View.VISIBLE);
        ((TextView) mPurchasesCardView.findViewById(R.id.purchases_title)).setText(
                mLocaleContext.getString(R.string.ui_purchases_card_title)
        );
    }

    private void configureSignInView(ButtonViewModel viewModel) {
        mSignInCardView.setVisibility(View.VISIBLE);
        ((TextView) mSignInCardView.findViewById(R.id.sign_in_title)).setText(UiStringHelper.getSignInTitle(mLocaleContext, mUserProfile));
        Button signInButton = (Button) mSignInCardView.findViewById(R.id.sign_in_button);
        signInButton.setText(viewModel.getTitle());
        // Gives the sign-in button the profile's normal button style, the same style the purchase
        // buttons use.
        mUserProfile
                .getUIConfiguration()
                .getColorsConfiguration()
                .setButtonStyleNormal(
                    signInButton,
                    mUserProfile.getUIConfiguration().getButtonStyle(false)
                );
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSignIn();
            }
        });
    }

    /**
     * Adds a restore button to the purchases buttons container.
     *
     * @param viewModel not null.
     */
    private void addRestoreButton(final ButtonViewModel viewModel) {
        Button restoreButton = addPurchasesButton();

        restoreButton.setText(viewModel.getTitle());
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPurchaseManager.restoreForDist();

                LibraryAnalytics.INSTANCE.write(Event.create("Restore Began"));
            }
        });
    }

    private StringProvider createStringProvider() {
        // Display strings come from intent extras, and any absent one is null. Together with the
        // profile's products type they feed the ViewModel's texts.
        String description = getIntent().getStringExtra("description");
        String purchasesDescription = getIntent().getStringExtra("purchases_description");
        String productName = getIntent().getStringExtra("product_name");
        String name = getIntent().getStringExtra("name");
        int productsType = mUserProfile.getProductsType();

        return new StringProvider(mLocaleContext, description, purchasesDescription, productName, name, productsType);
    }

    /**
     * Reuses the launching intent as the result, so the caller gets back its own extras plus the
     * details message and purchase type, then closes with RESULT_OK.
     */
    private void finish(String details, @PurchaseType int purchaseType) {
        Log.debug(details);

        Intent intent = getIntent();
        intent.putExtra(KEY_PURCHASE_DETAILS, details);
        intent.putExtra(KEY_PURCHASE_TYPE, purchaseType);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Only the PURCHASE and RESTORE reasons produce an analytics event; any other reason logs
     * nothing.
     */
    private static void logErrorEvent(ViewModel.FailureReason reason) {
        if (reason == ViewModel.FailureReason.PURCHASE) {
            LibraryAnalytics.INSTANCE.write(Event.create("Purchase Failed"));
        } else if (reason == ViewModel.FailureReason.RESTORE) {
            LibraryAnalytics.INSTANCE.write(Event.create("Restore Failed"));
        }
    }

    /**
     * Adds an action button to the linear layout, before its last child.
     */
    private Button addPurchasesButton() {
        // Wraps this context in the library's button style, so the new button takes its base look
        // from that theme before the profile colors are applied.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.Maggio_Button);
        Button button = new Button(contextThemeWrapper);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(
                (int) getResources().getDimension(R.dimen.m_button_horizontal_margin),
                (int) getResources().getDimension(R.dimen.m_button_vertical_spacing),
                (int) getResources().getDimension(R.dimen.m_button_horizontal_margin),
                0);
        params.gravity = Gravity.CENTER;
        button.setLayoutParams(params);

        mUserProfile.getUIConfiguration().getColorsConfiguration().setButtonStyleNormal(button, mUserProfile.getUIConfiguration().getButtonStyle(false));

        // Index childCount - 1 places each new button just above the container's last child, so
        // buttons keep the order they were added in. On an empty container the index is -1, which
        // appends.
        mPurchasesButtonsContainer.addView(button, mPurchasesButtonsContainer.getChildCount() - 1);

        return button;
    }

    private void showAlert(String message) {
        // The neutral button has a null listener, so tapping it only dismisses the dialog.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(message);
        b.setNeutralButton(mLocaleContext.getString(R.string.ui_neutral_button_title), null);
        b.create().show();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void startSignIn() {
        // The launching intent's data URI is passed on as the sign-in location, with
        // keep_current_page set in the extras.
        Uri signInLocation = getIntent().getData();
        Bundle extras = new Bundle();
        extras.putBoolean("keep_current_page", true);
        ActivityHelpers.startSignInForResult(this, signInLocation, extras);
    }

    /**
     * Disables all touch events in the specified view.
     */
    @SuppressLint("ClickableViewAccessibility")
    private static void disableTouchesInView(final View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so taps on the busy overlay never reach the
                // views beneath it.
                return true;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the sign-in request.
        if (requestCode == 1) {
            // A cancelled or failed sign-in leaves this screen open; a successful one forwards the
            // sign-in result data and closes it.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAlert(ViewModel.FailureReason reason, String message) {
        // Alerts are shown as a dialog and the screen stays open, unlike onFatalError.
        showAlert(message);
        logErrorEvent(reason);
    }

    @Override
    public void onBusy(boolean busy) {
        // The busy view and the content view are exclusive: while one is VISIBLE the other is
        // GONE.
        mContainerView.setVisibility(busy ? View.GONE : View.VISIBLE);
        mBusyView.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and receives the saved state. If the activity is already
        // finishing after that, setup stops before any view is inflated.
        ActivityRestorationKt.startLaunchActivityIfNeeded(this, savedInstanceState);
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setTitle(mLocaleContext.getString(R.string.ui_title_activity_store));
        setContentView(R.layout.m_activity_details);

        mUserProfile = UserProfile.newInstance(this);
        mContainerView = findViewById(R.id.container_view);
        mDescriptionTextView = (TextView) findViewById(R.id.m_view_detail_description_text);
        mPurchasesDescriptionTextView = (TextView) findViewById(R.id.m_view_detail_purchases_description_text);
        mBusyView = (FrameLayout) findViewById(R.id.m_view_detail_busy_view);
        disableTouchesInView(mBusyView);

        mSignInCardView = findViewById(R.id.sign_in_card_view);
        mPurchasesCardView = findViewById(R.id.purchases_card_view);

        mPurchasesButtonsContainer = (LinearLayout) findViewById(R.id.purchases_layout);
        mIssueView = findViewById(R.id.m_issue_view);

        // All inputs come from intent extras, and absent ones yield false or null. The cover size
        // must be present, because onInitialLayout reads its width and height.
        boolean displayLogin = getIntent().getBooleanExtra(KEY_DISPLAY_LOGIN, false);
        String singleProductId = getIntent().getStringExtra("single_product_id");
        String bundleProductId = getIntent().getStringExtra("bundle_product");
        String[] subscriptionProductIds = getIntent().getStringArrayExtra("subscription_product_ids");
        mCoverURL = getIntent().getStringExtra("cover_image_url");
        mCoverSize = getIntent().getParcelableExtra("cover_image_size");

        StringProvider stringProvider = createStringProvider();
        ViewModel viewModel = new ViewModel(stringProvider, displayLogin, this);
        // The PurchaseManager receives the ViewModel and the product ids; this activity keeps it
        // only to start purchases and restores and to dispose of it.
        mPurchaseManager = new PurchaseManager(this, singleProductId, bundleProductId, subscriptionProductIds, viewModel, true);

        final ActionBar actionBar = getSupportActionBar();
        // The screen needs an action bar to style; without one the activity fails during creation.
        if (actionBar == null) {
            throw new IllegalStateException("Could not get action bar.");
        }

        ColorConfiguration colorsConfiguration = mUserProfile.getUIConfiguration().getColorsConfiguration();
        colorsConfiguration.setActionBarStyle(actionBar);

        getWindow().setStatusBarColor(colorsConfiguration.getColorPrimaryDark().colorForCurrentTheme(this));
        LibraryAnalytics.INSTANCE.write(Event.create("Purchase Options View Displayed"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the purchase manager together with the screen. The dismissal event is logged on
        // every destroy, including closes after a purchase.
        mPurchaseManager.dispose();
        LibraryAnalytics.INSTANCE.write(Event.create("Purchase Options View Dismissed"));
    }

    @Override
    public void onFatalError(ViewModel.FailureReason reason, String message) {
        // A toast is used because the activity finishes right away, and a toast stays visible
        // after the activity closes.
        showToast(message);
        logErrorEvent(reason);

        finish();
    }

    @Override
    public void onInitialLayout(final String title, String description, String purchasesDescription, List<ButtonViewModel> buttonViewModels) {

        // Load cover into its image view.
        ImageView coverImageView = (ImageView) mIssueView.findViewById(R.id.m_image);

        // Scales the cover to fit the issue view's width but never enlarges it. E.g. a 540 px view
        // with a 1080x1440 cover gives 0.5 and a 540x720 request, while a 2000 px view keeps the
        // cover's own size.
        float scaleFactor = mIssueView.getWidth() / (float) mCoverSize.width;
        if (scaleFactor >= 1.0f) {
            scaleFactor = 1.0f;
        }

        final IntSize size = new IntSize((int) (mCoverSize.width * scaleFactor), (int) (mCoverSize.height * scaleFactor));

        // Requests a scaled image URL for that size in FIT mode and loads it into the cover view
        // with placeholders.
        String imageURL = ScaledImageUrlProvider.INSTANCE.scaledImageUrl(mCoverURL, size, 1, ScaledImageUrlProvider.ScaledImageMode.FIT, null, null);
        ImageLoading.loadImageWithPlaceholders(imageURL, coverImageView);

        // Set the bigger fixed font size to the title text view.
        TextView titleTextView = (TextView) mIssueView.findViewById(R.id.m_name);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_TEXT_SIZE_SP);

        // Add some margin to the title.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
        layoutParams.setMargins(
                (int) getResources().getDimension(R.dimen.m_button_horizontal_margin),
                (int) getResources().getDimension(R.dimen.m_button_vertical_spacing),
                (int) getResources().getDimension(R.dimen.m_button_horizontal_margin),
                0);

        // Update texts.
        if (title != null) {
            // A null text hides its view with GONE, so it takes no space; the two descriptions
            // below follow the same rule.
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(title);
        } else {
            titleTextView.setVisibility(View.GONE);
        }

        if (description != null) {
            mDescriptionTextView.setVisibility(View.VISIBLE);
            mDescriptionTextView.setText(description);
        } else {
            mDescriptionTextView.setVisibility(View.GONE);
        }

        if (purchasesDescription != null) {
            mPurchasesDescriptionTextView.setVisibility(View.VISIBLE);
            mPurchasesDescriptionTextView.setText(purchasesDescription);
        } else {
            mPurchasesDescriptionTextView.setVisibility(View.GONE);
        }

        // Add buttons.
        for (ButtonViewModel buttonViewModel : buttonViewModels) {
            // Type codes follow the inline labels: 0 fills the sign-in card, 1 adds a restore
            // button, and 2 and 3 both add a purchase button. Any other type is ignored, and
            // purchase and restore buttons appear in list order.
            switch (buttonViewModel.getType()) {
                case 0: // sign in
                    configureSignInView(buttonViewModel);
                    break;
                case 1: // restore purchases
                    configurePurchasesView();
                    addRestoreButton(buttonViewModel);
                    break;
                case 2: // purchases
                case 3:
                    configurePurchasesView();
                    addPurchaseButton(buttonViewModel);
                    break;
            }
        }
    }

    @Override
    public void onNonFatalError(ViewModel.FailureReason reason, String message) {
        // A non-fatal error only shows a toast and logs, leaving the screen usable.
        showToast(message);
        logErrorEvent(reason);
    }

    @Override
    public void onPurchase(String message) {
        // finish only marks the activity for closing, so the analytics event below is still
        // written.
        finish(message, PURCHASE_TYPE_PURCHASE);

        LibraryAnalytics.INSTANCE.write(Event.create("Purchase Successful"));
    }

    @Override
    public void onRestore(String message) {
        finish(message, PURCHASE_TYPE_RESTORE);

        LibraryAnalytics.INSTANCE.write(Event.create("Restore Completed"));
    }
}
