/*
 * Shared holder that maps paywall-related page kinds to HTML files inside the current asset pack,
 * and keeps an MRAID script copied into that pack's assets directory. configure stores both the
 * pack and a supplier of the source script, while updateAssetPack swaps only the pack. Each of
 * them then copies the script if the destination file does not exist yet. All lookups read the one
 * static pack, so before configure they return null.
 */
package fi.selbenix.maggio.library.paywall;

import fi.selbenix.common.Helpers;
import fi.selbenix.maggio.library.assetpacks.AssetPack;

import java.io.File;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

public final class AssetPackHtmlProvider {
    public static final AssetPackHtmlProvider INSTANCE = new AssetPackHtmlProvider();
    /**
     * Shared by every caller through INSTANCE, and isConfigured and all file lookups depend on it
     * being set.
     */
    private static AssetPack assetPack;
    private static Function0<? extends File> mraidFileProvider;

    private AssetPackHtmlProvider() {
    }

    public final boolean isConfigured() {
        return assetPack != null;
    }

    public final void configure(AssetPack assetPack2, Function0<? extends File> mraidFileProvider2) {
        Intrinsics.checkNotNullParameter(assetPack2, "assetPack");
        Intrinsics.checkNotNullParameter(mraidFileProvider2, "mraidFileProvider");
        assetPack = assetPack2;
        mraidFileProvider = mraidFileProvider2;
        ensureMraidExists();
    }

    /**
     * Calling this before configure leaves the script supplier unset, so the pack is replaced but
     * no script is copied.
     */
    public final void updateAssetPack(AssetPack assetPack2) {
        Intrinsics.checkNotNullParameter(assetPack2, "assetPack");
        assetPack = assetPack2;
        ensureMraidExists();
    }

    private final void ensureMraidExists() {
        Function0<? extends File> function0;
        File fileInvoke;
        String assetsDir;
        Function0<? extends File> function02 = mraidFileProvider;
        // Nothing is copied when no supplier was configured or the supplier yields null.
        if (function02 == null || (function0 = function02) == null || (fileInvoke = function0.invoke()) == null) {
            return;
        }
        AssetPack assetPack2 = assetPack;
        File file = new File((assetPack2 == null || (assetsDir = assetPack2.getAssetsDir()) == null) ? null : assetsDir, "mraid.js");
        // An existing mraid.js is left as it is, so a newer source script does not replace a copy
        // already in the pack.
        if (file.exists()) {
            return;
        }
        Helpers.copyFile(fileInvoke, file);
    }

    /**
     * Each fixed page kind maps to a fixed file name in the pack, and the File variant passes its
     * own file name through. Any other subtype throws NoWhenBranchMatchedException. Every branch
     * returns null while no pack is set.
     */
    public final File file(AssetPackHtmlFile assetPackHtmlFile) {
        Intrinsics.checkNotNullParameter(assetPackHtmlFile, "assetPackHtmlFile");
        if (assetPackHtmlFile instanceof AssetPackHtmlFile.PaywallScreen) {
            return getPaywallScreenFile();
        }
        if (assetPackHtmlFile instanceof AssetPackHtmlFile.PaywallOverlay) {
            return getPaywallOverlayFile();
        }
        if (assetPackHtmlFile instanceof AssetPackHtmlFile.MeteredArticleOverlay) {
            return getMeteredArticleOverlayFile();
        }
        if (assetPackHtmlFile instanceof AssetPackHtmlFile.SignInScreen) {
            return getSignInScreenFile();
        }
        if (assetPackHtmlFile instanceof AssetPackHtmlFile.Register) {
            return getRegisterFile();
        }
        if (!(assetPackHtmlFile instanceof AssetPackHtmlFile.File)) {
            throw new NoWhenBranchMatchedException();
        }
        return htmlFile(((AssetPackHtmlFile.File) assetPackHtmlFile).getFilename());
    }

    private final File getPaywallScreenFile() {
        AssetPack assetPack2 = assetPack;
        if (assetPack2 != null) {
            return assetPack2.getFile("paywall.html");
        }
        return null;
    }

    private final File getPaywallOverlayFile() {
        AssetPack assetPack2 = assetPack;
        if (assetPack2 != null) {
            return assetPack2.getFile("paywall-overlay.html");
        }
        return null;
    }

    private final File getMeteredArticleOverlayFile() {
        AssetPack assetPack2 = assetPack;
        if (assetPack2 != null) {
            return assetPack2.getFile("paymeter-overlay.html");
        }
        return null;
    }

    private final File getSignInScreenFile() {
        AssetPack assetPack2 = assetPack;
        if (assetPack2 != null) {
            return assetPack2.getFile("sign-in.html");
        }
        return null;
    }

    private final File getRegisterFile() {
        AssetPack assetPack2 = assetPack;
        if (assetPack2 != null) {
            return assetPack2.getFile("register.html");
        }
        return null;
    }

    /**
     * Hands the caller's file name to the pack's getFile unchanged, so the name is resolved only
     * by the pack.
     */
    private final File htmlFile(String filename) {
        AssetPack assetPack2 = assetPack;
        if (assetPack2 != null) {
            return assetPack2.getFile(filename);
        }
        return null;
    }
}
