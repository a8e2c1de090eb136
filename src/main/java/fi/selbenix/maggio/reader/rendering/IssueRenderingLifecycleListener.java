package fi.selbenix.maggio.reader.rendering;

/**
 * Told on the main thread when an issue enters or leaves the RuleEngine's rendering ranking.
 */
public interface IssueRenderingLifecycleListener {
    /**
     * The ID says which issue entered; a receiver tied to one issue compares it, as
     * IssueRenderingLifecycle does.
     */
    void issueRenderingContextDidBeginForIssue(String issueID);

    void issueRenderingContextDidEndForIssue(String issueID);
}
