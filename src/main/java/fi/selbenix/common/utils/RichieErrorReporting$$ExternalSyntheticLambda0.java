package fi.selbenix.common.utils;

import fi.selbenix.common.Log;
import fi.selbenix.common.appconfig.AlertDescription;

/**
 * Lazy log message shared by two call sites, with classId choosing the source. Any id other than 0
 * goes to the AlertDescription lambda.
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
                return AlertDescription.NagType.Companion.$r8$lambda$5NdCq7f5VH_xNWWFfyGKExN5ALw(text);
        }
    }
}
