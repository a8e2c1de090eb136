package fi.selbenix.common;

import kotlin.jvm.functions.Function0;

/**
 * Process-wide logging through android.util.Log. Levels run 2 (error), 3 (warn), 4 (info),
 * 5 (debug) to 6 (verbose); a message whose level is above {@link #level} is dropped, and a lazy
 * message is then never built. The tag is the simple name of the calling class.
 */
public final class Log {
    /**
     * A lower number is more severe, so a message is written when its level is at most level.
     */
    private static final int ERROR = 2;
    private static final int WARN = 3;
    private static final int INFO = 4;
    private static final int DEBUG = 5;
    private static final int VERBOSE = 6;

    /**
     * The highest level still written; set from the app's resources at startup.
     */
    public static volatile int level = DEBUG;

    /**
     * A message built only when its level is written.
     */
    public interface LogMessage extends Function0<String> {
        String message();

        /**
         * Forwards to message(), so a LogMessage lambda fits the lazy overloads, which take a
         * Function0.
         */
        @Override
        default String invoke() {
            return message();
        }
    }

    private Log() {
    }

    public static void error(String message) {
        // skipFrames 1 steps over this method, so the tag names the class that called error.
        log(ERROR, message, null, 1);
    }

    public static void error(Throwable throwable) {
        log(ERROR, String.valueOf(throwable), throwable, 1);
    }

    public static void error(String message, Throwable throwable) {
        log(ERROR, message, throwable, 1);
    }

    public static void error(Function0<String> message) {
        logLazy(ERROR, message);
    }

    public static void warn(String message) {
        log(WARN, message, null, 1);
    }

    public static void warn(Throwable throwable) {
        log(WARN, String.valueOf(throwable), throwable, 1);
    }

    public static void warn(String message, Throwable throwable) {
        log(WARN, message, throwable, 1);
    }

    public static void warn(Function0<String> message) {
        logLazy(WARN, message);
    }

    public static void info(String message) {
        log(INFO, message, null, 1);
    }

    public static void debug(String message) {
        log(DEBUG, message, null, 1);
    }

    public static void debug(Function0<String> message) {
        logLazy(DEBUG, message);
    }

    public static void verbose(String message) {
        log(VERBOSE, message, null, 1);
    }

    /**
     * The message is a java.util.Formatter pattern, formatted only when verbose output is on.
     */
    public static void verbose(String format, Object... args) {
        // Checking the level first skips the String.format cost when verbose output is off.
        if (VERBOSE <= level) {
            log(VERBOSE, String.format(format, args), null, 1);
        }
    }

    public static void verbose(Function0<String> message) {
        logLazy(VERBOSE, message);
    }

    private static void logLazy(int messageLevel, Function0<String> message) {
        if (messageLevel <= level) {
            // skipFrames 2 steps over logLazy and the public overload that called it.
            log(messageLevel, message.invoke(), null, 2);
        }
    }

    /**
     * @param skipFrames how many frames above the caller of this method the tag is taken from, so a
     *                   logging wrapper can name its own caller.
     */
    public static void log(int messageLevel, String message, Throwable throwable, int skipFrames) {
        if (messageLevel > level) {
            return;
        }
        String tag = callerTag(skipFrames);
        // A null message is written as "null" rather than passed on as null.
        String text = String.valueOf(message);
        switch (messageLevel) {
            case ERROR:
                android.util.Log.e(tag, text, throwable);
                break;
            case WARN:
                android.util.Log.w(tag, text, throwable);
                break;
            case INFO:
                android.util.Log.i(tag, text, throwable);
                break;
            case DEBUG:
                android.util.Log.d(tag, text, throwable);
                break;
            // VERBOSE, and any other level that passed the check, is written as verbose.
            default:
                android.util.Log.v(tag, text, throwable);
                break;
        }
    }

    /**
     * Frame 0 is callerTag itself, frame 1 is log and frame 2 is log's caller; skipFrames counts on
     * from there.
     */
    private static String callerTag(int skipFrames) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // From error, skipFrames is 1, so index 3 is the frame of error's caller.
        int index = 2 + skipFrames;
        // A stack too short to reach the caller still gives a tag.
        if (index >= stack.length) {
            return "Log";
        }
        String className = stack[index].getClassName();
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        // Drops nested and lambda suffixes: "fi.selbenix.app.Reader$load$1" gives "Reader". A name
        // starting with '$' is kept whole.
        int nested = simpleName.indexOf('$');
        return nested > 0 ? simpleName.substring(0, nested) : simpleName;
    }
}
