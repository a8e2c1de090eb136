/*
 * Forwards start and cancel unchanged to the Delegate, so the delegate alone decides when the
 * completion is called and with which manifest and success flag.
 */
package fi.selbenix.richiefetch.download;

/** A manifest provider whose work is done by a delegate. */
public class ManifestDelegateProvider implements ManifestProvider {
    public interface Delegate {
        void start(ManifestProvider.Completion completion);

        void cancel();
    }

    private final Delegate mDelegate;

    public ManifestDelegateProvider(Delegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void start(Completion completion) {
        mDelegate.start(completion);
    }

    @Override
    public void cancel() {
        mDelegate.cancel();
    }
}
