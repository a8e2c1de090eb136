/*
 * Decides whether a remote reporting event is accepted. The string overload wraps its arguments in
 * a RemoteReportingEvent.
 */
package fi.selbenix.common.appconfig;

import java.util.Collection;

public final class RemoteReportingKt {

    public static final boolean shouldAcceptRemoteReportingEvent(Collection<RemoteReporting> configs, String service, String message, Object context) {
        return shouldAcceptRemoteReportingEvent(configs, new RemoteReportingEvent(service, message, context));
    }

    public static final boolean shouldAcceptRemoteReportingEvent(Collection<RemoteReporting> configs, RemoteReportingEvent event) {
        RemoteReporting.Action maybeAction = null;
        // Configs are asked in iteration order, and the first non-null action wins, so earlier
        // configs override later ones.
        for (RemoteReporting config : configs) {

            maybeAction = config.action(event);
            if (maybeAction != null) {
                break;
            }
        }

        RemoteReporting.Action action;
        if (maybeAction != null) {
            action = maybeAction;
        } else {
            // An event that no config matches, including one checked against an empty collection,
            // is accepted by default.
            action = RemoteReporting.Action.Enable.INSTANCE;
        }

        return action instanceof RemoteReporting.Action.Enable;
    }
}
