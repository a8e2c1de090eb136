/*
 * Wraps an ad SDK view as an AdViewContainer that is built lazily and reports loading through a
 * single callback. load and preload both go to loadAdView. If an ad has already loaded, it runs
 * the callback at once; otherwise it stores the callback and builds the AdView with this object as
 * its listener. onAdLoaded then marks the ad loaded and fires the stored callback. getView hides
 * the view until loading finishes, and dispose resets every field so that a later load starts
 * over.
 */
package fi.selbenix.maggio.library.ads;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import fi.selbenix.ads.Ad;
import fi.selbenix.ads.AdView;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.AdViewContainer;
import fi.selbenix.common.Helpers;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RichieAdView implements AdViewContainer, AdView.Listener {
    private final Context context;
    private Function0<Unit> callback;
    private final int height;
    private boolean isAdLoaded;
    private AdView richieAdView;
    private final SlotAdFlight slotAdFlight;
    private final int width;

    public RichieAdView(Context context, int width, int height, SlotAdFlight slotAdFlight) {
        this.context = context;
        this.width = width;
        this.height = height;
        this.slotAdFlight = slotAdFlight;
    }

    private final void createAdView() {
        // Only one AdView is built; later calls reuse it whether or not it has finished loading.
        if (this.richieAdView != null) {
            return;
        }
        AdView adView = new AdView(this.context);
        // The dp width and height go through Helpers.convertDpToPixels and are truncated to int
        // before being used as layout size.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) Helpers.convertDpToPixels(this.context, this.width), (int) Helpers.convertDpToPixels(this.context, this.height));
        layoutParams.gravity = Gravity.CENTER;
        adView.setLayoutParams(layoutParams);
        // Passing this as the listener is what routes the SDK's onAdLoaded back into this class.
        adView.configure(this.slotAdFlight, this);
        this.richieAdView = adView;
    }

    private final void loadAdView(Function0<Unit> callback) {
        if (this.isAdLoaded) {
            callback.invoke();
            return;
        }
        // Only the latest pending callback is kept: a second load before the ad arrives replaces
        // the first callback, which then never runs.
        this.callback = callback;
        createAdView();
    }

    @Override // fi.selbenix.common.AdViewContainer
    public void dispose() {
        AdView adView = this.richieAdView;
        if (adView != null) {
            adView.dispose();
        }
        this.richieAdView = null;
        // Resetting the flag makes getView return null and lets the next load build a fresh
        // AdView.
        this.isAdLoaded = false;
        this.callback = null;
    }

    @Override // fi.selbenix.common.AdViewContainer
    public View getView() {
        if (this.isAdLoaded) {
            return this.richieAdView;
        }
        return null;
    }

    @Override // fi.selbenix.common.AdViewContainer
    public void load(Function0<Unit> callback) {
        loadAdView(callback);
    }

    @Override // fi.selbenix.ads.AdView.Listener
    public void onAdLoaded(Ad ad) {
        this.isAdLoaded = true;
        Function0<Unit> callback = this.callback;
        if (callback != null) {
            callback.invoke();
        }
        // The callback is cleared after it runs, so a repeated onAdLoaded does not call it twice.
        this.callback = null;
    }

    @Override // fi.selbenix.common.AdViewContainer
    public void preload(Function0<Unit> callback) {
        loadAdView(callback);
    }

    @Override // fi.selbenix.common.AdViewContainer
    public void didAppear() {
        AdView adView = this.richieAdView;
        if (adView != null) {
            adView.didAppear();
        }
    }

    @Override // fi.selbenix.common.AdViewContainer
    public void didDisappear() {
        AdView adView = this.richieAdView;
        if (adView != null) {
            adView.didDisappear();
        }
    }
}
