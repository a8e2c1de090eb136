package fi.selbenix.maggio.library.ui.view;

import java.util.UUID;

import fi.selbenix.maggio.library.ui.IssueViewHolder;

/**
 * Gives the view holder currently showing an issue, or null when none is laid out, so download
 * progress can be drawn on it.
 */
public interface IssueViewHolderProvider {
    IssueViewHolder getIssueViewHolder(UUID issueId);
}
