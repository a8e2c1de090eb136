/*
 * Shows an alert telling the user they have no news access. The title and message come from the
 * configuration when it supplies them, and from localized defaults otherwise. A neutral sign-in
 * button is added only when allowSignIn is true, and it calls showLogin on the callbacks when they
 * are present.
 */
package fi.selbenix.maggio.library.news;

import kotlin.jvm.internal.Intrinsics;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog.Builder;

import fi.selbenix.common.Log;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.model.NoNewsAccessPaywallConfiguration;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.SignInCallbacks;


import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NoNewsAccessPaywallAlertKt {
   public static final void showNoNewsAccessPaywallAlert(@NotNull Context context, @NotNull LocaleContext localeContext, @Nullable NoNewsAccessPaywallConfiguration configuration, boolean allowSignIn, @Nullable SignInCallbacks signInCallbacks) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(localeContext, "localeContext");
      Builder builder = new Builder(context);
      // Title and text each fall back on their own, so a configuration with only a title still
      // gets the default message.
      String localeId = configuration != null ? configuration.getTitle() : null;
      if (localeId == null) {
         localeId = localeContext.getString(R.string.ui_news_no_access_title);
      }

      String configText = configuration != null ? configuration.getText() : null;
      String text = configText;
      if (configText == null) {
         String defaultText = localeContext.getString(R.string.ui_news_no_access_message);
         text = defaultText;
      }

      builder.setTitle(localeId);
      builder.setMessage(text);
      // The user can dismiss the alert without choosing a button.
      builder.setCancelable(true);
      if (allowSignIn) {
         // The button is shown even when signInCallbacks is null; tapping it then opens no login.
         builder.setNeutralButton((CharSequence)localeContext.getString(R.string.ui_login_sign_in), (DialogInterface.OnClickListener) (dialog, which) -> showNoNewsAccessPaywallAlert$lambda_0(signInCallbacks, dialog, which));
      }

      // Any exception while creating or showing the dialog is logged, and the method returns
      // normally without an alert.
      try {
         builder.create().show();
      } catch (Exception e) {
         Log.error((Throwable)e);
      }

   }

   private static final void showNoNewsAccessPaywallAlert$lambda_0(SignInCallbacks controller, DialogInterface dialog, int which) {
      Intrinsics.checkNotNullParameter(dialog, "<anonymous parameter 0>");
      if (controller != null) {
         controller.showLogin();
      }

   }
}
