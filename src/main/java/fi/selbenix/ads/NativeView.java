/*
 * Builds a native ad from the "layers" array of a JSON config. Color and image entries become
 * child views that fill this layout, stacked in config order, while link entries are kept only as
 * tap targets. Taps confirmed by the gesture detector are checked against the link layers, and the
 * first hit's URL goes to the listener. Bad layers are logged and skipped, and dispose is passed
 * on to the content layers.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;

import fi.selbenix.common.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
class NativeView extends FrameLayout {

    private final GestureDetectorCompat mGestureDetector;
    /**
     * Link layers are not views. They are hit-tested in insertion order, and the first match wins.
     */
    private final List<NativeLinkLayer> mLinks = new ArrayList<>();
    /**
     * Kept in insertion order. Later entries are drawn above earlier ones, since a FrameLayout
     * draws later children on top.
     */
    private final List<NativeContentLayer> mContentLayers = new ArrayList<>();
    /**
     * Called without a null check in openURL, so it must be non-null whenever a link can be
     * tapped.
     */
    private final Listener mListener;

    public interface Listener {
        void onLinkClicked(String url);
    }

    public NativeView(Context context, final Ad ad, JSONObject nativeConfig, Listener listener, Executor executor) {
        super(context);

        mListener = listener;

        mGestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                int x = (int) e.getX();
                int y = (int) e.getY();
                Point point = new Point(x, y);
                processTap(point);
                performClick();
                return true;
            }
        });

        setupLayers(ad, nativeConfig, executor);
        setupTapListener();
    }

    /**
     * Components are expected in the range 0 to 1. Values outside it are only logged and still
     * used. A missing key throws, and the catch skips the whole layer.
     */
    private void addColorLayer(JSONObject layerConfig) {
        try {
            JSONObject colorConfig = layerConfig.getJSONObject("color");
            double red = colorConfig.getDouble("red");
            if (red < 0 || red > 1)
            {
                Log.error("Invalid red value: " + red);
            }
            double green = colorConfig.getDouble("green");
            if (green < 0 || green > 1)
            {
                Log.error("Invalid green value: " + green);
            }
            double blue = colorConfig.getDouble("blue");
            if (blue < 0 || blue > 1)
            {
                Log.error("Invalid blue value: " + blue);
            }
            double opacity = layerConfig.getDouble("opacity");
            if (opacity < 0 || opacity > 1)
            {
                Log.error("Invalid opacity value: " + opacity);
            }
            // Packs the color as alpha, red, green and blue bytes, truncating each scaled value.
            // For example, red 1, green 0.5, blue 0 and opacity 0.5 give 127, 255, 127 and 0,
            // which is 0x7FFF7F00.
            int color = (((int)(opacity * 255)) << 24) + (((int)(red * 255)) << 16) + (((int)(green * 255)) << 8) + (int)(blue * 255);

            NativeColorLayer newColorLayer = new NativeColorLayer(getContext(), color);
            addContentLayer(newColorLayer);
        }
        catch (JSONException e) {
            Log.error(e);
        }
    }

    /**
     * Only View layers are added. Each is sized to match this layout, and is tracked for dispose
     * and onLayout.
     */
    private void addContentLayer(NativeContentLayer layerView) {
        if (!(layerView instanceof View)) {
            Log.warn("Only view content layers are supported.");
            return;
        }
        View view = (View) layerView;
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(view);
        mContentLayers.add(layerView);
    }

    /**
     * A missing or unknown scaleType falls back to aspect-fill (1), and a missing or unknown
     * requiredOrientation falls back to none (0). Only a missing "image" key drops the layer. The
     * image path is resolved inside the ad's directory, so the ad must be non-null.
     */
    private void addImageLayer(JSONObject layerConfig, final Ad ad, Executor executor) {
        try {
            // Scale type: 0 = aspect-fit, 1 = aspect-fill
            int scaleType;
            if (layerConfig.has("scaleType")) {
                String scaleTypeString = layerConfig.getString("scaleType");
                if ("aspect-fit".equals(scaleTypeString)) {
                    scaleType = 0;
                } else {
                    if (!"aspect-fill".equals(scaleTypeString)) {
                        final String warningString = "Native image ad layer scale-type not supported - " + scaleTypeString + ", using aspect-fill";
                        Log.warn(warningString);
                    }
                    scaleType = 1;
                }
            } else {
                final String warningString = "Native image ad layer scale-type not found, using aspect-fill";
                Log.warn(warningString);
                scaleType = 1;
            }


            String imageFilename = layerConfig.getString("image");
            String imagePath = new File(ad.getDir(), imageFilename).getAbsolutePath();

            // Orientation: 0 = none, 1 = portrait, 2 = landscape
            int requiredOrientation;
            if (layerConfig.has("requiredOrientation")) {
                String orientationString = layerConfig.getString("requiredOrientation");
                if ("landscape".equals(orientationString)) {
                    requiredOrientation = 2;
                } else if ("portrait".equals(orientationString)) {
                    requiredOrientation = 1;
                } else {
                    final String warningString = "Unsupported required orientation type - " + orientationString + ", using none as default";
                    Log.warn(warningString);
                    requiredOrientation = 0;
                }
            } else {
                requiredOrientation = 0;
            }

            NativeImageLayer newImageLayer = new NativeImageLayer(getContext(), imagePath, scaleType, requiredOrientation, executor);
            addContentLayer(newImageLayer);
        } catch (JSONException e) {
            final String warningString = "Bad native image layer config, ignoring layer.";
            Log.error(warningString);

        }
    }

    /**
     * A layer without a "url" key is logged and left out of mLinks.
     */
    private void addLinkLayer(JSONObject layerConfig) {
        try {
            String url = layerConfig.getString("url");
            NativeLinkLayer newLinkLayer = new NativeLinkLayer(url);
            mLinks.add(newLinkLayer);
        } catch (JSONException e) {
            final String warningString = "Bad native link layer config, ignoring layer.";
            Log.error(warningString);
        }
    }

    /**
     * Stops at the first link layer that contains the point, so links listed earlier win where
     * they overlap.
     */
    private void processTap(Point point) {
        for (NativeLinkLayer link : mLinks) {
            if (link.pointIntersects(point)) {
                openURL(link.getURL());
                break;
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTapListener() {
        // Consumes every touch on this view so the detector receives complete gesture sequences
        // and can confirm single taps.
        setOnTouchListener((v, event) -> {
            mGestureDetector.onTouchEvent(event);
            return true;
        });
    }

    /**
     * The catch sits outside the loop. A missing "layers" array, or any entry without a "type",
     * stops processing of all remaining entries, though layers already added stay. requestLayout
     * runs either way.
     */
    private void setupLayers(final Ad ad, JSONObject nativeConfig, Executor executor) {
        try {
            JSONArray layerArray = nativeConfig.getJSONArray("layers");
            for (int i = 0; i < layerArray.length(); i++) {
                JSONObject layer = layerArray.getJSONObject(i);
                String type = layer.getString("type");
                if ("color".equals(type)) {
                    addColorLayer(layer);
                } else if ("image".equals(type)) {
                    addImageLayer(layer, ad, executor);
                } else if ("link".equals(type)) {
                    addLinkLayer(layer);
                } else {
                    Log.warn("Native ad layer type not supported - " + type);
                }
            }
        } catch (JSONException e) {
            Log.error("Bad native ad config");
        }
        requestLayout();
    }

    /**
     * Link layers have nothing to release, so only content layers are disposed.
     */
    public void dispose() {
        for (NativeContentLayer imageLayer : mContentLayers) {
            imageLayer.dispose();
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Stretch image layers to fill this view.
        for (NativeContentLayer layer : mContentLayers) {
            // Image layers are laid out again to cover this view's full size. For example, left 10
            // and right 310 give a width of 300 starting at 0.
            if (layer instanceof NativeImageLayer) {
                ((NativeImageLayer) layer).layout(0, 0, right - left, bottom - top);
            }
        }
    }

    private void openURL(String url) {
        // Passes the URL straight to the listener without opening it here.
        mListener.onLinkClicked(url);
    }
}
