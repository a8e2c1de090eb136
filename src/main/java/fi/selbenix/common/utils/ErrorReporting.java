package fi.selbenix.common.utils;

/**
 * Sends error reports and breadcrumbs to whatever error reporting service the app uses.
 */
public interface ErrorReporting {
    void addBreadcrumb(String message);

    /**
     * Each overload takes a throwable or a plain message, optionally with context and extra data.
     */
    void sendErrorReport(Throwable throwable);

    void sendErrorReport(Throwable throwable, String context, Object extraData);

    void sendErrorReport(String message);

    void sendErrorReport(String message, String context, Object extraData);
}
