/*
 * Copies the six issue fields onto an event under fixed attribute names, mapping issueUuid to
 * IssueGuid and organizationTag to Organization. It returns the same event so calls can be
 * chained.
 */
package fi.selbenix.maggio.library.analytics;

import fi.selbenix.common.analytics.Event;

public final class IssueEventDecorator {
    public static final Event decorate(Event event, IssueAnalyticsInformation issueAnalyticsInformation) {
        event.setAttribute("IssueName", issueAnalyticsInformation.getName());
        event.setAttribute("ProductTag", issueAnalyticsInformation.getProductTag());
        event.setAttribute("ProductName", issueAnalyticsInformation.getProductName());
        event.setAttribute("IssueGuid", issueAnalyticsInformation.getIssueUuid());
        event.setAttribute("Product", issueAnalyticsInformation.getProduct());
        event.setAttribute("Organization", issueAnalyticsInformation.getOrganizationTag());
        return event;
    }
}
