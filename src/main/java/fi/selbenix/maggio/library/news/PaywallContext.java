/*
 * Immutable holder for what news paywall handling needs: the optional paywall, the access state,
 * the page-view navigation source, the user profile, optional sign-in callbacks and the locale
 * context. The constructor rejects null for the four required values. newsPaywall and
 * signInCallbacks may be null. Each getter returns the stored reference unchanged.
 */
package fi.selbenix.maggio.library.news;

import kotlin.jvm.internal.Intrinsics;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener;
import fi.selbenix.maggio.library.paywall.NewsPaywall;
import fi.selbenix.maggio.library.ui.SignInCallbacks;


import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PaywallContext {
   @NotNull
   private final LocaleContext localeContext;
   @NotNull
   private final NewsAccess newsAccess;
   @NotNull
   private final PageViewEventListener.PageViewEventNavigationSource navigationSource;
   /**
    * May be null, so callers must check it before use.
    */
   @Nullable
   private final NewsPaywall newsPaywall;
   @NotNull
   private final UserProfile userProfile;
   /**
    * May be null when no sign-in handling is supplied.
    */
   @Nullable
   private final SignInCallbacks signInCallbacks;

   /**
    * The parameter order differs from the field order: newsPaywall comes first and localeContext
    * last. Positional callers must follow this signature.
    */
   public PaywallContext(@Nullable NewsPaywall newsPaywall, @NotNull NewsAccess newsAccess, @NotNull PageViewEventListener.PageViewEventNavigationSource navigationSource, @NotNull UserProfile userProfile, @Nullable SignInCallbacks signInCallbacks, @NotNull LocaleContext localeContext) {
      super();
      // The null checks run before any field is assigned, so a rejected call leaves no partly
      // built object in use.
      Intrinsics.checkNotNullParameter(newsAccess, "newsAccess");
      Intrinsics.checkNotNullParameter(navigationSource, "navigationSource");
      Intrinsics.checkNotNullParameter(userProfile, "userProfile");
      Intrinsics.checkNotNullParameter(localeContext, "localeContext");
      this.newsPaywall = newsPaywall;
      this.newsAccess = newsAccess;
      this.navigationSource = navigationSource;
      this.userProfile = userProfile;
      this.signInCallbacks = signInCallbacks;
      this.localeContext = localeContext;
   }

   @NotNull
   public final LocaleContext getLocaleContext() {
      return this.localeContext;
   }

   @NotNull
   public final PageViewEventListener.PageViewEventNavigationSource getNavigationSource() {
      return this.navigationSource;
   }

   @NotNull
   public final NewsAccess getNewsAccess() {
      return this.newsAccess;
   }

   @Nullable
   public final NewsPaywall getNewsPaywall() {
      return this.newsPaywall;
   }

   @Nullable
   public final SignInCallbacks getSignInCallbacks() {
      return this.signInCallbacks;
   }

   @NotNull
   public final UserProfile getUserProfile() {
      return this.userProfile;
   }
}
