/*
 * Routes one Kotlin Function1 type to one of several activity callbacks, picked by the kind number
 * fixed at construction. Each case casts the stored activity and the argument to the types that
 * callback needs, so a kind paired with the wrong activity fails with a ClassCastException on
 * invoke.
 */
package fi.selbenix.maggio.library.ui;

import androidx.appcompat.app.AppCompatActivity;

import fi.selbenix.common.Optional;
import fi.selbenix.maggio.library.editions.EditionsStandalone;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class ActivityCallbackFunction implements Function1 {
    public final int kind;
    public final AppCompatActivity activity;

    public ActivityCallbackFunction(AppCompatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object argument) {
        // Kinds 0 to 5 are matched explicitly; 6 and any other value, negatives included, fall to
        // the default.
        switch (this.kind) {
            case 0:
                return ((LaunchActivity) this.activity).startFromExternalLogin((Boolean) argument);
            case 1:
                return ((LibraryActivity) this.activity).handleSavedArticlesService((Optional) argument);
            case 2:
                return ((LibraryActivity) this.activity).showSignInFromLink((Map) argument);
            case 3:
                return ((LibraryActivity) this.activity).showRegisterFromLink((Map) argument);
            case 4:
                return ((LibraryActivity) this.activity).showPaywallFromLink((Map) argument);
            case 5:
                // goToTab is static, so kind 5 ignores the stored activity and returns null as the
                // Unit result.
                LibraryActivity.goToTab((String) argument);
                return null;
            default:
                return ((LibraryActivity) this.activity).configureEditionsTokenProvider((EditionsStandalone) argument);
        }
    }
}
