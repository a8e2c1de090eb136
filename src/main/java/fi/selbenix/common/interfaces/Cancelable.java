package fi.selbenix.common.interfaces;

/**
 * A piece of work (a download, a cover load ...) that can be cancelled. isCanceled tells whether
 * cancel was requested.
 */
public interface Cancelable {
    void cancel();

    boolean isCanceled();
}
