/*
 * Process-wide ErrorReporting facade that forwards breadcrumbs and error reports to one delegate
 * installed through configure. Until a delegate is set, each report or breadcrumb call only logs a
 * warning and drops its data, and later configure calls keep the first delegate. The delegate
 * lives in a static field shared through the singleton INSTANCE, and the private lambdas supply
 * log texts through public static bridges so method references and BreadcrumbLogMessage can reach
 * them.
 */
package fi.selbenix.common.utils;

import fi.selbenix.common.Log;

import kotlin.jvm.internal.Intrinsics;

public final class RichieErrorReporting implements ErrorReporting {
/**
 * Null until configure runs and never reset afterwards.
 */
private static ErrorReporting errorReporter;
public static final RichieErrorReporting INSTANCE = new RichieErrorReporting();

private static final String addBreadcrumb$lambda$3() {
    return "Error reporter not set.";
}

private static final String addBreadcrumb$lambda$4(String message) {
    Intrinsics.checkNotNullParameter(message, "$message");
    return message;
}

private static final String configure$lambda$0() {
    return "Error reporter has been set.";
}

private static final String sendErrorReport$lambda$1() {
    return "Error reporter not set.";
}

private static final String sendErrorReport$lambda$2() {
    return "Error reporter not set.";
}

@Override
public void addBreadcrumb(final String message) {
    Intrinsics.checkNotNullParameter(message, "message");
    if (errorReporter == null) {
        Log.warn(RichieErrorReporting::breadcrumbWithoutReporterWarning);
    } else {
        // Logs at debug level through BreadcrumbLogMessage id 0, which returns the message text
        // unchanged.
        Log.debug(new BreadcrumbLogMessage(message, 0));
        // Reads the static field into a local before the null check so the call uses one value.
        ErrorReporting errorReporting = errorReporter;
        if (errorReporting != null) {
            errorReporting.addBreadcrumb(message);
        }
    }
}

/**
 * Call this before reporting, since anything sent earlier is lost rather than queued.
 */
public final void configure(ErrorReporting newReporter) {
    Intrinsics.checkNotNullParameter(newReporter, "errorReporter");
    if (errorReporter != null) {
        Log.warn(RichieErrorReporting::reporterAlreadySetWarning);
    } else {
        errorReporter = newReporter;
    }
}

@Override
public void sendErrorReport(Throwable throwable) {
    Intrinsics.checkNotNullParameter(throwable, "throwable");
    // Defaults the context label to "Context" with no extra data.
    sendErrorReport(throwable, "Context", null);
}

@Override
public void sendErrorReport(Throwable throwable, String context, Object extraData) {
    Intrinsics.checkNotNullParameter(throwable, "throwable");
    if (errorReporter == null) {
        Log.warn(RichieErrorReporting::throwableReportWithoutReporterWarning);
        return;
    }
    ErrorReporting errorReporting = errorReporter;
    if (errorReporting != null) {
        // A null context is replaced by "Context", so the delegate always receives a label.
        errorReporting.sendErrorReport(throwable, context == null ? "Context" : context, extraData);
    }
}

@Override
public void sendErrorReport(String message) {
    Intrinsics.checkNotNullParameter(message, "message");
    sendErrorReport(message, "Context", null);
}

@Override
public void sendErrorReport(String message, String context, Object extraData) {
    Intrinsics.checkNotNullParameter(message, "message");
    if (errorReporter == null) {
        Log.warn(RichieErrorReporting::messageReportWithoutReporterWarning);
        return;
    }
    ErrorReporting errorReporting = errorReporter;
    if (errorReporting != null) {
        errorReporting.sendErrorReport(message, context == null ? "Context" : context, extraData);
    }
}

/**
 * Bridge used by BreadcrumbLogMessage for id 0.
 */
public static String breadcrumbDebugMessage(String message) {
    return addBreadcrumb$lambda$4(message);
}

public static String throwableReportWithoutReporterWarning() {
    return sendErrorReport$lambda$1();
}

public static String breadcrumbWithoutReporterWarning() {
    return addBreadcrumb$lambda$3();
}

public static String messageReportWithoutReporterWarning() {
    return sendErrorReport$lambda$2();
}

public static String reporterAlreadySetWarning() {
    return configure$lambda$0();
}

/**
 * Private constructor so INSTANCE is the only instance.
 */
private RichieErrorReporting() {
}
}
