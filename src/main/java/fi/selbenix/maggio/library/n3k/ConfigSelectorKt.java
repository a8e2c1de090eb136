/*
 * Chooses the News3000 layout specification in three steps: loadConfigAsset reads the bytes named
 * by the config's asset name, processAsset parses them as JSON into a LayoutSpecification, and
 * findSpecification prefers that parsed spec over the layout spec held in the config itself. Each
 * step passes the config along with its own result, so a missing asset or a failed parse falls
 * back to the config's spec, and NoSpecFound comes out only when neither exists.
 */
package fi.selbenix.maggio.library.n3k;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fi.selbenix.common.Log;
import fi.selbenix.common.appconfig.n3k.GsonSetupKt;
import fi.selbenix.common.appconfig.n3k.LayoutSpecification;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

@SuppressWarnings("UnnecessaryLocalVariable")
public final class ConfigSelectorKt {
    static ConfigSelector.Selection findSpecification(AssetProcessingResult assetProcessingResult) {
        ConfigSelector.Selection result;

        // A spec parsed from the asset wins even when the config also carries one.
        LayoutSpecification assetSpec = assetProcessingResult.getSpec();
        if (assetSpec != null) {
            result = new ConfigSelector.Selection.Spec(assetSpec);
        } else {
            LayoutSpecification configSpec = assetProcessingResult.getConfig().getLayoutSpec();
            result = configSpec != null
                    ? new ConfigSelector.Selection.Spec(configSpec)
                    : ConfigSelector.Selection.NoSpecFound.INSTANCE;
        }
        return result;
    }

    private static String appConfigFallback(ConfigSelector.N3KConfig config) {
        // Only builds the wording of warnings; it does not change which spec is chosen.
        return (config.getLayoutSpec() != null
                ? "falling back on config from app config"
                : "not found in app config either, not using News3000");
    }

    @SuppressWarnings({"UnnecessaryBlockStatement", "MoveVariableDeclarationIntoInnermostScope"})
    static AssetLoadResult loadConfigAsset(ConfigSelector.N3KConfig config, AssetAccess assets) {
        String configAssetKey = config.getAssetName();
        // A config without an asset name is not an error and logs nothing; only a named asset
        // absent from the pack is warned about.
        if (configAssetKey == null) {
            AssetLoadResult result = new AssetLoadResult(config, null /*asset*/);
            return result;
        }

        byte[] asset = assets.data(configAssetKey);
        if (asset == null) {
            Log.warn("News3000 config asset '" + configAssetKey + "' not found in asset pack, " +
                    appConfigFallback(config));
            AssetLoadResult result = new AssetLoadResult(config, null /*asset*/);
            return result;
        }
        AssetLoadResult result = new AssetLoadResult(config, asset);
        return result;
    }

    @SuppressWarnings({"UnnecessaryBlockStatement", "MoveVariableDeclarationIntoInnermostScope"})
    static AssetProcessingResult processAsset(AssetLoadResult assetLoadResult) {
        ConfigSelector.N3KConfig config = assetLoadResult.getConfig();
        byte[] asset = assetLoadResult.getAsset();
        if (asset == null) {
            Log.debug("No asset found to process, returning null spec");
            AssetProcessingResult result = new AssetProcessingResult(config, null /*spec*/);
            return result;
        }

        ByteArrayInputStream inputStream = new ByteArrayInputStream(asset);
        InputStreamReader reader = new InputStreamReader(inputStream);
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Type adapters are registered before create(), since a built Gson instance cannot take
        // more adapters.
        GsonSetupKt.registerTypeAdapters(gsonBuilder);
        Gson gson = gsonBuilder.create();
        try {
            LayoutSpecification spec = gson.fromJson(reader, LayoutSpecification.class);
            // Gson parses an empty document to null, so an empty asset ends up here rather than in
            // the catch.
            if (spec == null) {
                Log.warn("Got null object from parsing News3000 config asset, " + appConfigFallback(config));
                AssetProcessingResult result = new AssetProcessingResult(config, null /*spec*/);
                return result;
            }

            Log.debug("Using N3K config found in asset");
            AssetProcessingResult result = new AssetProcessingResult(config, spec);
            return result;
        } catch (Exception e) {
            Log.warn("Exception parsing News3000 asset, " + appConfigFallback(config) + ": " + e);
            AssetProcessingResult result = new AssetProcessingResult(config, null /*spec*/);
            return result;
        } finally {
            // Closing runs on every path; a close failure is rethrown unchecked and replaces the
            // result that was about to be returned.
            try {
                reader.close();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the checked exception passes through unchanged;
        // the RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
