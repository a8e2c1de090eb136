package fi.selbenix.maggio.library.ui;

/**
 * Implemented by the activity that syncs the issue list, refreshing the entitlements of the given
 * product tag when one is given.
 */
public interface IssueSync {
    /**
     * refreshThisProductTag may be null to sync without refreshing entitlements.
     */
    void syncIssues(String refreshThisProductTag);
}
