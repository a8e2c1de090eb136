/*
 * Resolves top-bar button icons from the asset pack held by AssetPackHolder. For ids that have an
 * entry in TopBarConfig, it first looks up the asset name configured there. If there is no config,
 * no asset pack, or the pack returns null for that name, it falls back to the drawable whose asset
 * name is the button id itself. Nothing is cached, so every call reads the holder again.
 */
package fi.selbenix.maggio.library.ui.libraryswiper;

import android.graphics.drawable.Drawable;

import fi.selbenix.maggio.library.assetpacks.AssetPack;
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder;
import fi.selbenix.maggio.library.ui.config.ButtonConfig;
import fi.selbenix.maggio.library.ui.config.TopBarConfig;

import kotlin.jvm.internal.Intrinsics;

public final class TabBarButtonImagesProvider {
    /**
     * May be null; then every lookup goes straight to the id-named fallback.
     */
    private final TopBarConfig topBarConfig;

    public TabBarButtonImagesProvider(TopBarConfig topBarConfig) {
        this.topBarConfig = topBarConfig;
    }

    /**
     * The flag picks the selected or unselected bookmark asset; only the "Bookmark" id has
     * toggle-specific config, and any other id goes directly to the fallback.
     */
    public final Drawable drawableForToggleButtonId(String id, boolean z) {
        Intrinsics.checkNotNullParameter(id, "id");
        TopBarConfig topBarConfig = this.topBarConfig;
        if (Intrinsics.areEqual(id, "Bookmark") && topBarConfig != null) {
            Drawable configuredDrawable;
            if (z) {
                // The holder may return no pack, in which case the configured lookup yields null
                // and the fallback below is tried.
                AssetPack selectedAssetPack = AssetPackHolder.INSTANCE.getAssetPack();
                configuredDrawable = selectedAssetPack != null
                        ? selectedAssetPack.getDrawable(topBarConfig.getBookmarkConfig().getSelected().getAsset())
                        : null;
            } else {
                AssetPack unselectedAssetPack = AssetPackHolder.INSTANCE.getAssetPack();
                configuredDrawable = unselectedAssetPack != null
                        ? unselectedAssetPack.getDrawable(topBarConfig.getBookmarkConfig().getUnselected().getAsset())
                        : null;
            }
            // A null result falls through rather than returning, so a missing configured asset
            // still gets the id-named drawable.
            if (configuredDrawable != null) {
                return configuredDrawable;
            }
        }
        // Fall back to the drawable named after the button id
        AssetPack assetPack = AssetPackHolder.INSTANCE.getAssetPack();
        if (assetPack != null) {
            return assetPack.getDrawable(id);
        }
        return null;
    }

    /**
     * Ids are matched case-sensitively; any id outside the five cases goes straight to the
     * fallback lookup by id.
     */
    public final Drawable drawableForButtonId(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        TopBarConfig topBarConfig = this.topBarConfig;
        switch (id) {
            case "Downloads":
                if (topBarConfig != null) {
                    ButtonConfig downloadsConfig = topBarConfig.getDownloadsConfig();
                    // A null downloads config also leads to the fallback.
                    if (downloadsConfig != null) {
                        AssetPack downloadsAssetPack = AssetPackHolder.INSTANCE.getAssetPack();
                        Drawable downloadsDrawable = downloadsAssetPack != null
                                ? downloadsAssetPack.getDrawable(downloadsConfig.getAsset())
                                : null;
                        if (downloadsDrawable != null) {
                            return downloadsDrawable;
                        }
                    }
                }
                // Each break reaches the id-named fallback below.
                break;
            case "Share":
                if (topBarConfig != null) {
                    // The share, settings, search and notifications entries are read from the
                    // config without a null check.
                    AssetPack shareAssetPack = AssetPackHolder.INSTANCE.getAssetPack();
                    Drawable shareDrawable = shareAssetPack != null
                            ? shareAssetPack.getDrawable(topBarConfig.getShareArticleConfig().getAsset())
                            : null;
                    if (shareDrawable != null) {
                        return shareDrawable;
                    }
                }
                break;
            case "Settings":
                if (topBarConfig != null) {
                    AssetPack settingsAssetPack = AssetPackHolder.INSTANCE.getAssetPack();
                    Drawable settingsDrawable = settingsAssetPack != null
                            ? settingsAssetPack.getDrawable(topBarConfig.getSettingsConfig().getAsset())
                            : null;
                    if (settingsDrawable != null) {
                        return settingsDrawable;
                    }
                }
                break;
            case "Search":
                if (topBarConfig != null) {
                    AssetPack searchAssetPack = AssetPackHolder.INSTANCE.getAssetPack();
                    Drawable searchDrawable = searchAssetPack != null
                            ? searchAssetPack.getDrawable(topBarConfig.getSearchConfig().getAsset())
                            : null;
                    if (searchDrawable != null) {
                        return searchDrawable;
                    }
                }
                break;
            case "Notifications":
                if (topBarConfig != null) {
                    AssetPack notificationsAssetPack = AssetPackHolder.INSTANCE.getAssetPack();
                    Drawable notificationsDrawable = notificationsAssetPack != null
                            ? notificationsAssetPack.getDrawable(topBarConfig.getNotificationsConfig().getAsset())
                            : null;
                    if (notificationsDrawable != null) {
                        return notificationsDrawable;
                    }
                }
                break;
            default:
                break;
        }
        // Fall back to the drawable named after the button id
        AssetPack assetPack = AssetPackHolder.INSTANCE.getAssetPack();
        if (assetPack != null) {
            return assetPack.getDrawable(id);
        }
        return null;
    }
}
