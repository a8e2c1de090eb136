/*
 * Reaches the UrlDownloadQueueSettings singleton by class name and calls two of its boolean
 * setters through reflection, making them callable even when they are not public. Each static
 * setter looks up the instance, then the method, then invokes it, and it repeats every lookup on
 * each call. Lookup failures surface as IllegalStateException.
 */
package fi.selbenix.maggio.library;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

public final class UrlDownloadQueueSettingsPrivateApi {
    public static final UrlDownloadQueueSettingsPrivateApi INSTANCE = new UrlDownloadQueueSettingsPrivateApi();

    private UrlDownloadQueueSettingsPrivateApi() {
    }

    public final Method getSetCertificatePinningDisabledMethod(Object instance) {
        Intrinsics.checkNotNullParameter(instance, "instance");
        try {
            // getDeclaredMethod finds only methods declared on the instance's own class, not
            // inherited ones. Boolean.TYPE matches a primitive boolean parameter, not a Boolean
            // one.
            Method declaredMethod = instance.getClass().getDeclaredMethod("setCertificatePinningDisabled", Boolean.TYPE);
            declaredMethod.setAccessible(true);
            return declaredMethod;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public final Method getSetErrorReportingDisabledMethod(Object instance) {
        Intrinsics.checkNotNullParameter(instance, "instance");
        try {
            Method declaredMethod = instance.getClass().getDeclaredMethod("setErrorReportingDisabled", Boolean.TYPE);
            declaredMethod.setAccessible(true);
            return declaredMethod;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public final Object getUrlDownloadQueueSettingsInstance() {
        try {
            Class<?> cls = Class.forName("fi.selbenix.common.urldownload.UrlDownloadQueueSettings");
            Field field = cls.getField("INSTANCE");
            // A plain static field named INSTANCE is refused; it must be an enum constant.
            if (!field.isEnumConstant()) {
                throw new IllegalStateException("INSTANCE is not enum constant");
            }
            field.setAccessible(true);
            // The field is static, so the argument passed to get is ignored.
            Object obj = field.get(cls);
            Intrinsics.checkNotNull(obj);
            return obj;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setCertificatePinningDisabled(boolean disabled) {
        try {
            Object urlDownloadQueueSettingsInstance = INSTANCE.getUrlDownloadQueueSettingsInstance();
            // Boolean.valueOf boxes the flag for invoke, which unboxes it to match the boolean
            // parameter. An exception thrown by the setter itself arrives wrapped in
            // InvocationTargetException and is rethrown as it is.
            INSTANCE.getSetCertificatePinningDisabledMethod(urlDownloadQueueSettingsInstance).invoke(urlDownloadQueueSettingsInstance, Boolean.valueOf(disabled));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static void setErrorReportingDisabledMethod(boolean disabled) {
        try {
            Object urlDownloadQueueSettingsInstance = INSTANCE.getUrlDownloadQueueSettingsInstance();
            INSTANCE.getSetErrorReportingDisabledMethod(urlDownloadQueueSettingsInstance).invoke(urlDownloadQueueSettingsInstance, Boolean.valueOf(disabled));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so it checks nothing and the original throwable leaves
        // unchanged. Callers write throw rethrow(e) only so the compiler sees their method end.
        throw (T) thrown;
    }
}
