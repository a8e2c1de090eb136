/*
 * Throwable whose message carries the cause's class and message, for example "save failed (class
 * java.io.IOException: disk full)", or " (no exception)" when there is no cause. Its stack trace
 * is the cause's trace, or the current one when there is no cause.
 */
package fi.selbenix.maggio.library;

public class LoggingThrowable extends Throwable {

    public LoggingThrowable(final String message, final Throwable cause) {
        super(message + (cause != null ? " (" + cause.getClass().toString() + ": " + cause.getMessage() + ")" : " (no exception)"));
        final StackTraceElement[] stackTrace;
        if (cause != null) {
            stackTrace = cause.getStackTrace();
        } else {
            // Without a cause, the trace is captured here, so it includes this constructor's own
            // frame.
            stackTrace = new Throwable().getStackTrace();
        }
        this.setStackTrace(stackTrace);
    }
}
