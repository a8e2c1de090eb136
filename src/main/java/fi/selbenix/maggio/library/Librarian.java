/*
 * Central error and crash reporting over Sentry. setUpCrashReportSystem initialises Sentry with a
 * DSN and release, tags the package and storage location, attaches storage info to the scope, and
 * installs LibrarianErrorReporter so RichieErrorReporting routes into this class. reportError
 * always logs locally, then checks the remote reporting rules set through setRemoteReportingConfig
 * before capturing the event in its own Sentry scope via captureInScope. The class also reads the
 * app's version code and version name.
 */
package fi.selbenix.maggio.library;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.appconfig.RemoteReporting;
import fi.selbenix.common.appconfig.RemoteReportingKt;
import fi.selbenix.common.utils.ErrorReporting;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.maggio.library.standalone.R;

import io.sentry.Scope;
import io.sentry.ScopeCallback;
import io.sentry.Sentry;
import io.sentry.android.core.AndroidLogger;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Librarian {
    /**
     * Holds the rules that filter which errors reach Sentry. It starts empty and is replaced whole
     * by setRemoteReportingConfig.
     */
    private static Collection<RemoteReporting> sRemoteReportingConfig = new ArrayList();

    /**
     * Adapter handed to RichieErrorReporting; every call ends in reportError or addBreadcrumb. The
     * int constructor ignores its argument and delegates to the private one.
     */
    public static class LibrarianErrorReporter implements ErrorReporting {
        private LibrarianErrorReporter() {
        }

        public LibrarianErrorReporter(int i) {
            this();
        }

        @Override // fi.selbenix.common.utils.ErrorReporting
        public void addBreadcrumb(String breadcrumb) {
            Librarian.addBreadcrumb(breadcrumb);
        }

        @Override // fi.selbenix.common.utils.ErrorReporting
        public void sendErrorReport(Throwable exception) {
            // The exception must be non-null; a null message from it is passed on unchanged.
            Librarian.reportError(exception.getMessage(), exception);
        }

        @Override // fi.selbenix.common.utils.ErrorReporting
        public void sendErrorReport(String message) {
            Librarian.reportError(message, null);
        }

        @Override // fi.selbenix.common.utils.ErrorReporting
        public void sendErrorReport(Throwable exception, String contextName, Object context) {
            Librarian.reportError(exception.getMessage(), exception, contextName, context);
        }

        @Override // fi.selbenix.common.utils.ErrorReporting
        public void sendErrorReport(String message, String contextName, Object context) {
            Librarian.reportError(message, (Throwable) null, contextName, context);
        }
    }

    public static String getAuthorizationIdentifier(Context context) {
        return context.getResources().getString(R.string.m_authorization_identifier);
    }

    /**
     * Returns versionCode as a string, so versionCode 42 gives "42". If the package info is
     * missing, the failure is reported and "1" is returned.
     */
    public static String getBuildVersion(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            reportError("could not get package info", e);
            return "1";
        }
    }

    /**
     * Falls back to "1.0" after reporting when the package info is missing.
     */
    public static String getClientVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            reportError("could not get package info", e);
            return "1.0";
        }
    }

    public static void applySentryOptions(Application app, String release, SentryAndroidOptions options) {
        configureSentryOptions(app, release, options);
    }

    public static void putStorageInfo(Map availableStorageOptions, Scope scope) {
        scope.setContexts("Storage info", availableStorageOptions);
    }

    /**
     * Breadcrumb failures are swallowed so that diagnostics never disrupt the caller.
     */
    public static void addBreadcrumb(String breadcrumb) {
        try {
            Sentry.getCurrentHub().addBreadcrumb(breadcrumb);
        } catch (Exception unused) {
        }
    }

    /**
     * The DSN comes from LibraryDeployment for this app, automatic session tracking is on, and the
     * release string tags every event.
     */
    private static void configureSentryOptions(Application app, String clientVersion, SentryAndroidOptions o) {
        o.setDsn(LibraryDeployment.getSentryId(app));
        o.setEnableAutoSessionTracking(true);
        o.setRelease(clientVersion);
    }

    public static void reportError(String message, Throwable t) {
        reportError(message, t, null, null);
    }

    public static void setRemoteReportingConfig(Collection<RemoteReporting> conf) {
        sRemoteReportingConfig = conf;
    }

    public static void setUpCrashReportSystem(Application app, StorageOption storageOption) {
        // For example, versionName 3.2.1 gives the release "standalone-android-3.2.1".
        final String release = "standalone-android-" + getClientVersion(app);
        Sentry.OptionsConfiguration<SentryAndroidOptions> optionsConfiguration =
                options -> applySentryOptions(app, release, options);
        SentryAndroid.init(app, new AndroidLogger(), optionsConfiguration);
        Sentry.setTag("packageName", app.getPackageName());
        Sentry.setTag("storageLocation", storageOption.toString());
        // Builds the "Storage info" context: a list of the available storage options and, when one
        // exists, the SD card files directory path.
        final HashMap hashMap = new HashMap();
        StorageOption[] availableStorageOptions = StorageOption.availableStorageOptions(app);
        ArrayList arrayList = new ArrayList();
        for (StorageOption storageOption2 : availableStorageOptions) {
            arrayList.add(storageOption2.toString());
        }
        // Joins with ", " and leaves no trailing separator: options A and B become "A, B", and no
        // options give an empty string.
        StringBuilder sb = new StringBuilder();
        Iterator it = arrayList.iterator();
        if (it.hasNext()) {
            while (true) {
                sb.append((CharSequence) it.next());
                if (!it.hasNext()) {
                    break;
                }
                sb.append((CharSequence) ", ");
            }
        }
        hashMap.put("Available storage options", sb.toString());
        File sdCardFilesDir = StorageOption.sdCardFilesDir(app);
        if (sdCardFilesDir != null) {
            hashMap.put("SD card files dir", sdCardFilesDir.getAbsolutePath());
        }
        // Storage info is set on the current scope here, so later events carry it.
        Sentry.getCurrentHub().configureScope(new ScopeCallback() {
            @Override // io.sentry.ScopeCallback
            public final void run(Scope scope) {
                Librarian.putStorageInfo(hashMap, scope);
            }
        });
        // From this point on, errors reported through RichieErrorReporting reach reportError.
        RichieErrorReporting.INSTANCE.configure(new LibrarianErrorReporter(0));
    }

    private Librarian() {
    }

    /**
     * Called inside the scope that reportError pushes, so any context set here stays with this one
     * event.
     */
    public static void captureInScope(String message, String contextName, Object context, Throwable t, Scope scope) {
        // The fingerprint is the message plus a fixed constant, so Sentry groups these events by
        // message text rather than by stack trace.
        Sentry.setFingerprint(new ArrayList(Arrays.asList(message, "202305.55")));
        // Context is attached only when both the name and the value are non-null.
        if (contextName != null && context != null) {
            scope.setContexts(contextName, context);
        }
        // With a throwable, the exception itself is captured; without one, the message is sent as
        // a plain message event.
        if (t != null) {
            Sentry.getCurrentHub().captureException(t);
        } else {
            Sentry.getCurrentHub().captureMessage(message);
        }
    }

    public static void reportError(final String message, final Throwable t, final String contextName, final Object context) {
        // The error is logged locally every time, even when the remote filter rejects it.
        Log.error(message, t);
        // The "sentry" rules judge the message and the context; a rejected event is only noted at
        // debug level.
        if (!RemoteReportingKt.shouldAcceptRemoteReportingEvent(sRemoteReportingConfig, "sentry", message, context)) {
            Log.debug("Not sending message: " + message);
            return;
        }
        // Any exception thrown while sending is swallowed, so reporting never throws into the
        // caller.
        try {
            Sentry.getCurrentHub().withScope(new ScopeCallback() {
                @Override // io.sentry.ScopeCallback
                public final void run(Scope scope) {
                    Librarian.captureInScope(message, contextName, context, t, scope);
                }
            });
        } catch (Exception unused) {
        }
    }
}
