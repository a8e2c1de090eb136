/*
 * Loads the app logo drawables from the current asset pack once, at construction, and exposes them
 * read-only. The tab navigator logo falls back to the general logo when its own image is missing.
 * The top-bar logo is loaded only when a TopBarConfig is passed. With no asset pack, all three
 * stay null.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.graphics.drawable.Drawable
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.ui.config.TopBarConfig

class AppLogoProvider @JvmOverloads constructor(
	config: TopBarConfig? = null
) {
	var appLogoDrawable: Drawable? = null
		private set
	var appLogoDrawableForMenuTabNavigator: Drawable? = null
		private set
	var appLogoDrawableForTopBarWithButtons: Drawable? = null
		private set

	init {
		AssetPackHolder.getAssetPack()?.apply {
			appLogoDrawable = getDrawable("AppLogo-48h.png")
			appLogoDrawableForMenuTabNavigator = getDrawable("TabBarAppLogo.png")

			if (appLogoDrawableForMenuTabNavigator == null) {
				appLogoDrawableForMenuTabNavigator = appLogoDrawable
			}

			if (config != null) {
				appLogoDrawableForTopBarWithButtons = getDrawable(config.logoAsset)
			}
		}
	}
}
