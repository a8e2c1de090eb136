/*
 * Decides whether each push topic is enabled by combining the topic list from the push
 * configuration with per-topic overrides stored in the user profile. Reads find the topic first
 * and then prefer a stored override over the topic's auto-enable default. Writes rebuild the
 * override map and store it back on the profile. The master switch for user-visible notifications
 * passes straight through to the profile.
 */
package fi.selbenix.maggio.library.notifications.settingsui;

import fi.selbenix.common.notifications.PushNotificationTopic;
import fi.selbenix.common.notifications.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.UserProfile;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.MapsKt;

public final class PushNotificationSettings {
    private final PushNotificationsConfiguration pushNotificationConfig;
    private final UserProfile userProfile;

    public PushNotificationSettings(UserProfile userProfile, PushNotificationsConfiguration pushNotificationConfig) {
        Intrinsics.checkNotNullParameter(userProfile, "userProfile");
        Intrinsics.checkNotNullParameter(pushNotificationConfig, "pushNotificationConfig");
        this.userProfile = userProfile;
        this.pushNotificationConfig = pushNotificationConfig;
    }

    /**
     * Scans the configured topics in order and returns the first whose id equals the argument, or
     * null when none matches, so with duplicate ids the earlier topic wins.
     */
    private final PushNotificationTopic topicWithIdentifier(String id) {
        Object obj;
        Iterator<PushNotificationTopic> it = this.pushNotificationConfig.getTopics().iterator();
        while (true) {
            if (!it.hasNext()) {
                obj = null;
                break;
            }
            obj = it.next();
            if (Intrinsics.areEqual(((PushNotificationTopic) obj).getId(), id)) {
                break;
            }
        }
        return (PushNotificationTopic) obj;
    }

    public final boolean isTopicEnabled(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        PushNotificationTopic pushNotificationTopicTopicWithIdentifier = topicWithIdentifier(id);
        // An id missing from the configuration reports disabled, even if an override for it was
        // stored earlier.
        if (pushNotificationTopicTopicWithIdentifier == null) {
            return false;
        }
        Map<String, Boolean> mapPushTopicEnableOverrides = this.userProfile.pushTopicEnableOverrides();
        Boolean boolValue = mapPushTopicEnableOverrides != null ? mapPushTopicEnableOverrides.get(pushNotificationTopicTopicWithIdentifier.getId()) : null;
        // A stored override wins over the default: a topic with auto-enable true and an override
        // of false reports false, and with no entry for the id the auto-enable flag decides.
        return boolValue != null ? boolValue.booleanValue() : pushNotificationTopicTopicWithIdentifier.getAutoEnable();
    }

    public final void setTopicEnabled(String id, boolean z) {
        Intrinsics.checkNotNullParameter(id, "id");
        Map<String, Boolean> mapPushTopicEnableOverrides = this.userProfile.pushTopicEnableOverrides();
        Map<String, Boolean> mapMutableMap;
        // The stored map is copied, or a new insertion-ordered one is started, and the result is
        // written back through the setter. The id is not checked against the configured topics.
        if (mapPushTopicEnableOverrides != null) {
            mapMutableMap = MapsKt.toMutableMap(mapPushTopicEnableOverrides);
        } else {
            mapMutableMap = new LinkedHashMap<>();
        }
        mapMutableMap.put(id, Boolean.valueOf(z));
        this.userProfile.setPushTopicEnableOverrides(mapMutableMap);
    }

    public final boolean getAreUserVisiblePushNotificationsEnabled() {
        return this.userProfile.areUserVisiblePushNotificationsEnabled();
    }

    public final void setAreUserVisiblePushNotificationsEnabled(boolean z) {
        this.userProfile.setAreUserVisiblePushNotificationsEnabled(z);
    }
}
