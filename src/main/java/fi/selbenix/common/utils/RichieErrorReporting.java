package fi.selbenix.common.utils;

import fi.selbenix.common.Log;

import kotlin.jvm.internal.Intrinsics;

/**
 * Process-wide facade that forwards to a single delegate. Calls made before configure only log a
 * warning and are otherwise dropped.
 */
public final class RichieErrorReporting implements ErrorReporting {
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
        Log.warn(RichieErrorReporting::$r8$lambda$xaCWKbO_WNHLt22l3M4FCKl3JFI);
    } else {
        Log.debug(new RichieErrorReporting$$ExternalSyntheticLambda0(message, 0));
        // The field is re-read into a local before the null check, so the delegate call acts on
        // the value that was just checked.
        ErrorReporting errorReporting = errorReporter;
        if (errorReporting != null) {
            errorReporting.addBreadcrumb(message);
        }
    }
}

/**
 * Sets the delegate only once. Later calls log a warning and keep the first reporter, so it cannot
 * be replaced at runtime.
 */
public final void configure(ErrorReporting newReporter) {
    Intrinsics.checkNotNullParameter(newReporter, "errorReporter");
    if (errorReporter != null) {
        Log.warn(RichieErrorReporting::$r8$lambda$zVPigMbfZjnlhMabluqUuUWZSQ4);
    } else {
        errorReporter = newReporter;
    }
}

@Override
public void sendErrorReport(Throwable throwable) {
    Intrinsics.checkNotNullParameter(throwable, "throwable");
    // A report without a context is sent with the label "Context", the same default used when a
    // null context is passed to the full overload.
    sendErrorReport(throwable, "Context", null);
}

@Override
public void sendErrorReport(Throwable throwable, String context, Object extraData) {
    Intrinsics.checkNotNullParameter(throwable, "throwable");
    if (errorReporter == null) {
        Log.warn(RichieErrorReporting::$r8$lambda$Kc_gFgsABxlbmksYgS5LpRvObHU);
        return;
    }
    ErrorReporting errorReporting = errorReporter;
    if (errorReporting != null) {
        // Only a null context is replaced with the default, so an empty string is passed through
        // as given.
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
        Log.warn(RichieErrorReporting::$r8$lambda$xx2Mrdr_joDg_tSrq42Hpm5Bxcc);
        return;
    }
    ErrorReporting errorReporting = errorReporter;
    if (errorReporting != null) {
        errorReporting.sendErrorReport(message, context == null ? "Context" : context, extraData);
    }
}

public static String $r8$lambda$DMtolhTrPcmbiz_3YmCogSXpqQ0(String message) {
    return addBreadcrumb$lambda$4(message);
}

public static String $r8$lambda$Kc_gFgsABxlbmksYgS5LpRvObHU() {
    return sendErrorReport$lambda$1();
}

public static String $r8$lambda$xaCWKbO_WNHLt22l3M4FCKl3JFI() {
    return addBreadcrumb$lambda$3();
}

public static String $r8$lambda$xx2Mrdr_joDg_tSrq42Hpm5Bxcc() {
    return sendErrorReport$lambda$2();
}

public static String $r8$lambda$zVPigMbfZjnlhMabluqUuUWZSQ4() {
    return configure$lambda$0();
}

private RichieErrorReporting() {
}
}
