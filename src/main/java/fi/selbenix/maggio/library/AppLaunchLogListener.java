package fi.selbenix.maggio.library;

/**
 * Follows the launch: a line of log text for each stage and the progress reached when a step
 * completes (see {@link LaunchCompletedSteps}).
 */
public interface AppLaunchLogListener {
    void onLogChanged(String message);

    void onStepCompleted(int step);
}
