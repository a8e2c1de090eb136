package fi.selbenix.common.utils;

import fi.selbenix.common.Log;

/**
 * Lazy log message shared by two call sites, with classId choosing the source. Any id other than 0
 * gives AlertDescription's unknown nag type message.
 */
public final class RichieErrorReporting$$ExternalSyntheticLambda0 implements Log.LogMessage {
    public final int classId;
    public final String message;

    public RichieErrorReporting$$ExternalSyntheticLambda0(String message, int i) {
        this.classId = i;
        this.message = message;
    }

    @Override
    public final String message() {
        int i = this.classId;
        String text = this.message;
        switch (i) {
            case 0:
                return RichieErrorReporting.$r8$lambda$DMtolhTrPcmbiz_3YmCogSXpqQ0(text);
            default:
                return "unknown nag type: " + text;
        }
    }
}
