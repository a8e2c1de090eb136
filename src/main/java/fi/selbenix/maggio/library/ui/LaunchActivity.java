/*
 * Launch screen that shows an optional host-supplied splash, waits for the shared MaggioStandalone
 * state to become OK and then hands off to LibraryActivity with the incoming intent's extras.
 * onCreate either blocks the start behind a JWT or missing SD card alert, or registers for state
 * changes and checks for an external login link. startLibraryActivity is then tried from onCreate,
 * onResume, the state listener and the login callback. Its flags make every attempt while blocked,
 * and every attempt after the first successful one, a no-op.
 */
package fi.selbenix.maggio.library.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.AppLaunchLogListener;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.DebugMode;
import fi.selbenix.maggio.library.LaunchError;
import fi.selbenix.maggio.library.MaggioLaunchLogListenerHolder;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.login.authentication.ExternalUrlLoginHandler;
import fi.selbenix.maggio.library.notifications.LatestNotificationTypeHolder;
import fi.selbenix.maggio.library.standalone.R;

import kotlin.Unit;

@SuppressLint("CustomSplashScreen")
public class LaunchActivity extends AppCompatActivity
        implements MaggioStandalone.AppStateListener, AppLaunchLogListener {

    /**
     * Only when true does onLogChanged append launch log lines below the error label.
     */
    private final boolean DISPLAY_LAUNCH_PROGRESS_ON_SCREEN = false;

    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    private final MaggioStandalone mMaggioStandalone = MaggioStandalone.INSTANCE;

    UserProfile mUserProfile;
    private TextView mConnectionErrorLabel;
    /**
     * Set by the first successful startLibraryActivity so later calls from onResume or the state
     * listener do not start a second library.
     */
    private boolean mLibraryActivityStarted = false;
    /**
     * Set when a JWT or storage alert is shown instead; it keeps startLibraryActivity from running
     * for the rest of this activity's life.
     */
    private boolean mShouldNotStartApp = false;

    ExternalUrlLoginHandler mExternalUrlLoginHandler;
    /**
     * True while an external URL login is pending; startFromExternalLogin clears it before
     * starting the library.
     */
    private boolean mWaitForLogin = false;

    private ProgressBar mLaunchProgressBar;

    private void hideActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    @SuppressLint("DiscouragedApi")
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LatestNotificationTypeHolder.INSTANCE.clear();
        Resources resources = getResources();
        // getIdentifier returns 0 when the package has no such drawable, which selects the default
        // layout.
        final int splashScreenLogoResourceId =
                resources.getIdentifier("m_splash_screen_logo", "drawable", getPackageName());
        final boolean hasSplashScreenDrawable = splashScreenLogoResourceId != 0;

        if (hasSplashScreenDrawable) {
            setContentView(R.layout.m_custom_activity_launch);
            AppCompatImageView imageView = findViewById(R.id.m_splash_logo_image_view);
            View backgroundView = findViewById(R.id.m_splash_background_view);
            final int backgroundColorResourceId =
                    resources.getIdentifier(
                            "m_splash_screen_background_color", "color", getPackageName());
            // The background color is optional; without it the custom layout keeps its own
            // background.
            if (backgroundColorResourceId != 0) {
                final int backgroundColor = ActivityCompat.getColor(this, backgroundColorResourceId);
                backgroundView.setBackgroundColor(backgroundColor);
            }
            imageView.setImageDrawable(ContextCompat.getDrawable(this, splashScreenLogoResourceId));
        } else {
            setContentView(R.layout.m_activity_launch);
        }

        // Runs before the views, profile and listeners are set up, so a finished instance has none
        // of them; onResume checks isFinishing for the same reason.
        if (shouldPreventLibraryActivityStart()) {
            finish();
            return;
        }

        mConnectionErrorLabel = (TextView) findViewById(R.id.launch_activity_connection_error);

        mLaunchProgressBar = (ProgressBar) findViewById(R.id.launch_activity_progress_bar);

        // Removed again in onDestroy, together with the app state listener.
        MaggioLaunchLogListenerHolder.INSTANCE.addAppLaunchLogListener(this);

        hideActionBar();

        mUserProfile = UserProfile.newInstance(this);
        mExternalUrlLoginHandler =
                new ExternalUrlLoginHandler(this, mUserProfile, this::startFromExternalLogin);

        // The JWT check comes first, then the missing SD card; either alert blocks the start for
        // good. Only the normal path registers for state changes, and it does so before trying to
        // start, so an OK state reached later still triggers the start.
        if (DebugMode.didReceiveJwt(AndroidVersionUtils.legacyPreferences(this), getIntent())) {
            mShouldNotStartApp = true;
            showJwtReceivedAlert(this, mLocaleContext);
        } else if (mMaggioStandalone.getState() == AppState.SD_CARD_MISSING) {
            mShouldNotStartApp = true;
            showStorageLocationChangeAlert(mUserProfile, this, mLocaleContext);
        } else {
            mMaggioStandalone.addAppStateListener(this);
            mWaitForLogin = mExternalUrlLoginHandler.checkLoginIntent(getIntent());
            if (!mWaitForLogin) {
                startLibraryActivity();
            }
        }
    }

    /**
     * Called back by ExternalUrlLoginHandler with the sign-in's result; a rejected sign-in leaves
     * no credentials behind and is told to the user. The library starts with the intent flags that
     * clear the task.
     */
    Unit startFromExternalLogin(Boolean loginResult) {
        if (!loginResult) {
            mUserProfile.clearAuthorization();
            Toast.makeText(this, mLocaleContext.getString(R.string.ui_login_failed_try_again), Toast.LENGTH_LONG).show();
        }
        // Must be cleared before startLibraryActivity, whose guard would otherwise return at once.
        mWaitForLogin = false;
        startLibraryActivity(true);
        Log.info("start from external login");
        // Returns null as the Unit result the Function1 callback expects.
        return null;
    }

    private boolean shouldPreventLibraryActivityStart() {
        if (isTaskRoot()) {
            return false;
        }

        final Intent intent = getIntent();
        final String action = intent.getAction();
        final boolean isLauncherIntent =
                intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                        && Intent.ACTION_MAIN.equals(action);

        // A launcher MAIN intent in a task where this activity is not the root finishes this
        // launch instead of starting a library; any other intent, such as a link, continues.
        if (isLauncherIntent) {
            return true;
        }
        return false;
    }

    private static void showJwtReceivedAlert(Activity activity, LocaleContext context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(context.getString(((R.string.ui_jwt_received_alert_message))));
        builder.setPositiveButton(
                context.getString((R.string.ui_jwt_received_alert_button)),
                (dialog, which) -> System.exit(0));
        builder.setOnCancelListener(dialog -> System.exit(0));
        builder.create().show();
    }

    private static void showStorageLocationChangeAlert(UserProfile userProfile, Activity activity, LocaleContext context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(context.getString((R.string.ui_data_storage_missing_sd_alert_title)));
        builder.setMessage(context.getString((R.string.ui_data_storage_missing_sd_alert_message)));
        // Confirming or cancelling both switch storage to internal; the library start stays
        // blocked by mShouldNotStartApp.
        builder.setPositiveButton(
                context.getString(R.string.ui_neutral_button_title),
                (dialog, which) -> setStorageLocationToInternal(userProfile, activity));
        builder.setOnCancelListener(dialog -> setStorageLocationToInternal(userProfile, activity));
        builder.create().show();
    }

    private void startLibraryActivity() {
        startLibraryActivity(false);
    }

    public void onAppInitializationFailed(String errMsg) {
        Assertions.assertTrue(mConnectionErrorLabel != null);
        // A null message is shown as the UNKNOWN launch error code; mConnectionErrorLabel is only
        // set in onCreate, hence the assertion.
        if (errMsg == null) {
            errMsg = LaunchError.UNKNOWN.getCode();
        }
        mConnectionErrorLabel.setText(mLocaleContext.getString(R.string.ui_error_loading_app_data, errMsg));
    }

    public void onAppReadyToLaunch() {
        // The login intent is checked again when the state turns OK, so a pending external login
        // still defers the start.
        mWaitForLogin = mExternalUrlLoginHandler.checkLoginIntent(getIntent());
        startLibraryActivity();
    }

    // AppStateListener
    @Override
    public void onAppStateChanged(final AppState state, final String errMsg) {
        // Only OK and RECOVERABLE_ERROR act; the other states are logged as unexpected and
        // otherwise ignored.
        switch (state) {
            case OK:
                onAppReadyToLaunch();
                break;
            case RECOVERABLE_ERROR:
                onAppInitializationFailed(errMsg);
                break;
            case SD_CARD_MISSING:
            case WAITING:
            case UNINITIALIZED:
                Log.warn("Unexpected state: " + state);
                break;           }
    }

    @Override
    public void onDestroy() {
        mMaggioStandalone.removeAppStateListener(this);
        MaggioLaunchLogListenerHolder.INSTANCE.removeAppLaunchLogListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // An instance finished in onCreate never set up its profile, so it returns here rather
        // than reach startLibraryActivity.
        if (isFinishing()) {
            return;
        }

        // Another start attempt; the guards in startLibraryActivity make it a no-op while waiting
        // for login or state, or after a start.
        startLibraryActivity();
    }

    @Override
    public void onLogChanged(@NonNull String logText) {
        if (DISPLAY_LAUNCH_PROGRESS_ON_SCREEN) {
            runOnUiThread(() -> appendLogMessage(logText));
        }
    }

    @SuppressLint("SetTextI18n")
    private void appendLogMessage(@NonNull String logText) {
        mConnectionErrorLabel.setText(mConnectionErrorLabel.getText() + "\n" + logText);
    }

    @Override
    public void onStepCompleted(int progress) {
        Assertions.assertTrue(mLaunchProgressBar != null);
        runOnUiThread(
                () -> {
                    // Progress only moves forward: a smaller value from a late step is ignored.
                    // Animated setProgress exists only from API 24 (N).
                    if (mLaunchProgressBar.getProgress() < progress) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            mLaunchProgressBar.setProgress(progress, true);
                        } else {
                            mLaunchProgressBar.setProgress(progress);
                        }
                    }
                });
    }

    private void startLibraryActivity(Boolean fromExternalLogin) {
        // Any of these blocks the start: a pending login, an earlier start, a shown alert, or a
        // state other than OK.
        if (mWaitForLogin
                || mLibraryActivityStarted
                || mShouldNotStartApp
                || mMaggioStandalone.getState() != AppState.OK) {
            return;
        }
        // Marked and unregistered before starting, so a state change or onResume arriving
        // meanwhile cannot start a second library.
        mLibraryActivityStarted = true;
        mMaggioStandalone.removeAppStateListener(this);

        onLogChanged("Starting Library Activity");
        Intent intent =
                LaunchIntentHandlerKt.intentWithExtras(
                        this,
                        getIntent(),
                        mUserProfile.getAppConfig(),
                        fromExternalLogin);
        startActivity(intent);
        // Finishing removes the launch screen from the back stack.
        finish();
    }

    /**
     * Static so dialog listeners such as LaunchDialogClickListener can call it without an
     * instance.
     */
    public static void setStorageLocationToInternal(UserProfile userProfile, Activity activity) {
        SettingsPageInteractor.setStorageLocation(userProfile, StorageOption.INTERNAL, activity);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {}
}
