package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;

/** Supplies a manifest, from wherever it comes. */
public interface ManifestProvider {
    interface Completion {
        /** The manifest is null when it could not be had. */
        void onComplete(Manifest manifest, boolean success);
    }

    /**
     * Starts getting the manifest; the outcome arrives through the completion.
     */
    void start(Completion completion);

    void cancel();
}
