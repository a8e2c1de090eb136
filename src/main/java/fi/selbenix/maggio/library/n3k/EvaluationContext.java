package fi.selbenix.maggio.library.n3k;

import org.jetbrains.annotations.Nullable;

public interface EvaluationContext {
    EvaluationContext withOverlayNamespace(EvaluationNamespace names);
    EvaluationNamespace getNamespace();
    AssetAccess getAssetAccess();
    ValueScaler getScaler();
    @Nullable Fonts getFonts();
    DateFormatters getDateFormatters();
    TypefaceMetrics getTypefaceMetrics();

    final class DefaultImpls {
        @SuppressWarnings("unused")
        public static EvaluationContext withOverlayNamespace(
                EvaluationContext receiver,
                EvaluationNamespace names) {
            // The new names are layered over the receiver's namespace, while the asset access,
            // scaler, fonts, formatters and metrics are kept.
            EvaluationNamespace s = new ReadOnlySplitNamespace(
                    receiver.getNamespace(),
                    names);
            return new DefaultContext(
                    receiver.getAssetAccess(),
                    receiver.getDateFormatters(),
                    receiver.getFonts(),
                    receiver.getScaler(),
                    s,
                    receiver.getTypefaceMetrics());
        }
    }
}
