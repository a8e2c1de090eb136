/*
 * Keeps the push notification config provider in one static slot, which must be set before it is
 * read.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.maggio.library.notifications.IPushNotificationConfigProvider;

import kotlin.jvm.internal.Intrinsics;

public final class PushNotificationConfigProviderHolder {
    public static IPushNotificationConfigProvider pushNotificationConfigProvider;
    public static final PushNotificationConfigProviderHolder INSTANCE = new PushNotificationConfigProviderHolder();

    public final IPushNotificationConfigProvider getPushNotificationConfigProvider() {
        IPushNotificationConfigProvider provider = pushNotificationConfigProvider;
        if (provider != null) {
            return provider;
        }
        // Reading the slot while it is unset throws Kotlin's UninitializedPropertyAccessException
        // naming the property. The throw null after it is never reached and only ends the method
        // for the compiler.
        Intrinsics.throwUninitializedPropertyAccessException("pushNotificationConfigProvider");
        throw null;
    }

    public final void setPushNotificationConfigProvider(IPushNotificationConfigProvider provider) {
        // Null is rejected, so after one call through this setter every later get succeeds.
        Intrinsics.checkNotNullParameter(provider, "<set-?>");
        pushNotificationConfigProvider = provider;
    }

    private PushNotificationConfigProviderHolder() {
    }
}
