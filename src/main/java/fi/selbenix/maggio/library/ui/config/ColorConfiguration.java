/*
 * Turns an AppColorConfiguration into Android drawables, colours and widget styling. Most getters
 * forward to the configuration or its tab bar and reader sub-configurations and return ColorGroup
 * values, which callers resolve to a concrete int with colorForCurrentTheme against a Context.
 * Button styling passes through a chain: the normal and special entry points pick text and tint
 * colours, the int overload builds a rounded GradientDrawable from them, and the static overload
 * applies it with text settings. Resources supply the card radius, button corner radius and stroke
 * width.
 */
package fi.selbenix.maggio.library.ui.config;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

import fi.selbenix.common.appconfig.ColorGroup;
import fi.selbenix.common.utils.CompatUtils;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration;

public class ColorConfiguration {
    private AppColorConfiguration mAppColorConfiguration;
    private final Resources mResources;

    public ColorConfiguration(Resources resources, AppColorConfiguration colorConfiguration) {
        mResources = resources;
        mAppColorConfiguration = colorConfiguration;
    }

    /**
     * The stroke width is cast to int, so a 1.7 px dimension becomes a 1 px border; a filled
     * button passes width 0 and colour 0 here.
     */
    private static Drawable createButtonBackground(float radius, int fillColor, float strokeWidth, int strokeColor) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fillColor);
        background.setCornerRadius(radius);
        background.setStroke((int) strokeWidth, strokeColor);

        return background;
    }

    /**
     * Picks the drawable by array length. Two or more colours give a top-to-bottom gradient with
     * the card corner radius. Exactly one gives a flat ColorDrawable without rounding. An empty
     * array gives ColorDrawable(0), which is fully transparent. For example, {A, B} yields a
     * rounded A-to-B gradient, while {A} yields plain A with square corners.
     */
    public Drawable getMainLatestIssuesBackground() {
        int[] gradientColors = mAppColorConfiguration.getMainIssuesBackgroundGradientColorsArray();

        Drawable background;
        if (gradientColors.length > 1) {
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
            gradientDrawable.setCornerRadius(mResources.getDimension(R.dimen.m_card_background_radius));
            background = gradientDrawable;
        } else if (gradientColors.length > 0) {
            background = new ColorDrawable(gradientColors[0]);
        } else {
            background = new ColorDrawable(0);
        }

        return background;
    }

    /**
     * A button counts as solid when its configured background ColorGroup is not equal, by
     * ColorGroup.equals, to the transparent group; the purchase-button check below works the same
     * way.
     */
    public boolean normalButtonIsSolid() {
        return !mAppColorConfiguration.getPrimaryButtonBackgroundColor().equals(ColorGroup.Companion.getTransparent());
    }

    public boolean specialButtonIsSolid() {
        return !mAppColorConfiguration.getPurchaseButtonBackgroundColor().equals(ColorGroup.Companion.getTransparent());
    }

    /**
     * Resolves every colour against the action bar's themed context, so the variant chosen matches
     * the bar's own theme rather than the caller's.
     */
    public void setActionBarStyle(ActionBar actionBar) {
        Context themedContext = actionBar.getThemedContext();
        actionBar.setBackgroundDrawable(new ColorDrawable(getColorTabBarBackground().colorForCurrentTheme(themedContext)));
        Drawable arrowDrawable = CompatUtils.getDrawableCompat(mResources, R.drawable.ic_arrow_back_black_24dp);
        // If the arrow drawable cannot be loaded, the bar keeps its existing up indicator.
        // SRC_ATOP paints the accent colour over the arrow's opaque pixels only.
        if (arrowDrawable != null) {
            arrowDrawable.setColorFilter(getColorAccent().colorForCurrentTheme(themedContext), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(arrowDrawable);
        }

        int tintColor = getColorAccent().colorForCurrentTheme(themedContext);
        SpannableString spannableTitle = new SpannableString(actionBar.getTitle());
        // The colour spans the whole title. The title is taken once, so a later setTitle needs
        // this method to be called again.
        spannableTitle.setSpan(new ForegroundColorSpan(tintColor), 0, spannableTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(spannableTitle);
    }

    public void setButtonStyleNormal(Button button, int style) {
        setButtonStyle(button, style, false);
    }

    public void setButtonSpecialStyle(Button button, int style) {
        setButtonStyle(button, style, true);
    }

    /**
     * The text colour depends only on whether the button is special. The background colour depends
     * on the style as well: style 0 takes the tint colour, which becomes the outline, and any
     * other style takes the background colour, which becomes the fill. Special buttons read
     * purchase colours straight from the configuration, while normal ones go through the public
     * primary getters.
     */
    private void setButtonStyle(Button button, int style, boolean buttonSpecial) {
        int textColor;
        if (buttonSpecial) {
            textColor = mAppColorConfiguration.getPurchaseButtonTextColor().colorForCurrentTheme(button.getContext());
        } else {
            textColor = getPrimaryButtonTextColor().colorForCurrentTheme(button.getContext());
        }

        int buttonTintColor;
        if (style == 0) {
            if (buttonSpecial) {
                buttonTintColor = mAppColorConfiguration.getPurchaseButtonTintColor().colorForCurrentTheme(button.getContext());
            } else {
                buttonTintColor = getPrimaryButtonTintColor().colorForCurrentTheme(button.getContext());
            }
        } else if (buttonSpecial) {
            buttonTintColor = mAppColorConfiguration.getPurchaseButtonBackgroundColor().colorForCurrentTheme(button.getContext());
        } else {
            buttonTintColor = getPrimaryButtonBackgroundColor().colorForCurrentTheme(button.getContext());
        }

        setButtonStyle(button, style, textColor, buttonTintColor);
    }

    /**
     * Example: style 0 with colour T gives a transparent fill with a border of
     * m_button_stroke_width drawn in T; style 1 gives a fill of T with stroke width 0 and stroke
     * colour 0.
     */
    public void setButtonStyle(Button button, int style, int textColor, int tintColor) {
        // Style 0 is an outlined button, anything else a filled one
        boolean flag = (style == 0);
        Drawable background = createButtonBackground(mResources.getDimension(R.dimen.m_button_corner_radius), flag ? 0 : tintColor, flag ? mResources.getDimension(R.dimen.m_button_stroke_width) : 0.0f, flag ? tintColor : 0);
        setButtonStyle(button, background, textColor);
        // Clearing the state list animator removes any state-driven animation, such as elevation
        // changes on press, that the theme attached to the button.
        button.setStateListAnimator(null);
    }

    /**
     * A null transformation method stops transformations such as the all-caps one that a button
     * theme may apply, and Typeface.DEFAULT replaces the theme's font.
     */
    private static void setButtonStyle(Button button, Drawable buttonBackground, int textColor) {
        button.setBackground(buttonBackground);
        button.setTextColor(textColor);
        button.setTypeface(Typeface.DEFAULT);
        button.setTransformationMethod(null);
    }

    public ColorGroup getMainLatestIssuesSolidBackgroundColor() {
        return mAppColorConfiguration.getMainIssuesBackgroundColor();
    }

    /**
     * The colour is resolved once, when this is called, so the returned drawable does not follow a
     * later theme change.
     */
    public Drawable getSecondaryLatestIssuesBackground(Context context) {
        return new ColorDrawable(getSecondaryLatestIssuesSolidBackgroundColor().colorForCurrentTheme(context));
    }

    public ColorGroup getSecondaryLatestIssuesSolidBackgroundColor() {
        return mAppColorConfiguration.getSecondaryIssuesBackgroundColor();
    }

    public ColorGroup getSecondaryLatestIssuesTitleColor() {
        return mAppColorConfiguration.getSecondaryIssuesTitleColor();
    }

    /**
     * Built from two zero values, independent of the configuration.
     */
    public ColorGroup getLatestIssueBackground() {
        return new ColorGroup(0, 0);
    }

    /**
     * The library tint colour also tints the action bar's arrow and title in setActionBarStyle.
     */
    public ColorGroup getColorAccent() {
        return mAppColorConfiguration.getLibraryTintColor();
    }

    /**
     * Reads the same tab bar background value as getColorTabBarBackground.
     */
    public ColorGroup getColorPrimary() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarBackgroundColor();
    }

    public ColorGroup getColorTabBarNonSelectedTitles() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarUnselectedItemTitleColor();
    }

    public ColorGroup getColorTabBarSelectedTitle() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarSelectedItemTitleColor();
    }

    public ColorGroup getColorTabBarBackground() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarBackgroundColor();
    }

    public ColorGroup getColorTabBarIndicator() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarSelectionViewColor();
    }

    public ColorGroup getPrimaryButtonBackgroundColor() {
        return mAppColorConfiguration.getPrimaryButtonBackgroundColor();
    }

    public ColorGroup getPrimaryButtonTextColor() {
        return mAppColorConfiguration.getPrimaryButtonTextColor();
    }

    public ColorGroup getPrimaryButtonTintColor() {
        return mAppColorConfiguration.getPrimaryButtonTintColor();
    }

    public ColorGroup getLibraryBackgroundColor() {
        return mAppColorConfiguration.getLibraryBackgroundColor();
    }

    /**
     * Fixed black for both arguments, ignoring the configuration.
     */
    public ColorGroup getColorPrimaryDark() {
        return new ColorGroup(Color.BLACK, Color.BLACK);
    }

    public ColorGroup getSelectionViewBackgroundColor() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarSelectionViewBackgroundColor();
    }

    public ColorGroup getSpreadSelectionFrameColor() {
        return mAppColorConfiguration.getReaderColorConfiguration().getActiveSpreadTintColor();
    }

    public ColorGroup getLatestIssuesNewsTitleColor() {
        return mAppColorConfiguration.getNewsTitleColor();
    }

    /**
     * Main and secondary issue titles both return the thumbnail title colour.
     */
    public ColorGroup getMainLatestIssuesIssueTitleColor() {
        return mAppColorConfiguration.getThumbnailTitleColor();
    }

    public ColorGroup getSecondaryLatestIssuesIssueTitleColor() {
        return mAppColorConfiguration.getThumbnailTitleColor();
    }
}
