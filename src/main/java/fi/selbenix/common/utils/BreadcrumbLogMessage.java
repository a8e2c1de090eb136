package fi.selbenix.common.utils;

import fi.selbenix.common.Log;

/**
 * Lazy log message shared by two call sites, with classId choosing the source. Any id other than 0
 * gives AlertDescription's unknown nag type message.
 */
public final class BreadcrumbLogMessage implements Log.LogMessage {
    public final int classId;
    public final String message;

    /**
     * The message comes first here and the id second, the reverse of the field order.
     */
    public BreadcrumbLogMessage(String message, int i) {
        this.classId = i;
        this.message = message;
    }

    @Override
    public final String message() {
        int i = this.classId;
        String text = this.message;
        // These ids must match the constructor calls; an id that moves away from 0 falls to the
        // unknown branch.
        switch (i) {
            case 0:
                return RichieErrorReporting.breadcrumbDebugMessage(text);
            default:
                return "unknown nag type: " + text;
        }
    }
}
