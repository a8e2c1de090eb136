package fi.selbenix.maggio.library.ui;

/**
 * The one screen tracker of the process; reachable as a static field or getter and through INSTANCE.
 */
public final class ScreenTrackerHolder {
    public static final ScreenTrackerHolder INSTANCE = new ScreenTrackerHolder();

    /**
     * Built during class initialisation, so every caller of the field or getter shares this one
     * tracker.
     */
    public static final ScreenTracker screenTracker = new ScreenTracker();

    private ScreenTrackerHolder() {
    }

    public static ScreenTracker getScreenTracker() {
        return screenTracker;
    }
}
