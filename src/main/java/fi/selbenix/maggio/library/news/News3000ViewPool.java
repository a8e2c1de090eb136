/*
 * Keeps one stack of reusable views per view type, and all access must happen on the main thread.
 * The dequeue methods pop the most recently returned view of a type, or build a new one when that
 * stack is empty. returnViewHierarchy walks a tree, detaches each known view from its parent,
 * resets its look and pushes it, with each stack capped at 20. Banner ad views and views of any
 * other type are not pooled.
 */
package fi.selbenix.maggio.library.news;

import kotlin.collections.CollectionsKt;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewGroupKt;

import fi.selbenix.common.Assertions;
import fi.selbenix.maggio.library.ads.BannerAdView;
import fi.selbenix.maggio.library.n3k.ViewExtensionsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.sequences.SequencesKt;

public final class News3000ViewPool {
    private final Context context;
    private final List<GradientView> gradientViews;
    private final List<NewsImageView> imageViews;
    private final List<FrameLayout> views;
    private final List<PlainCardView> styleViews;
    private final List<LabelWrapper> wrappedLabels;

    public News3000ViewPool(Context context) {
        this.context = context;
        gradientViews = new ArrayList<>();
        imageViews = new ArrayList<>();
        views = new ArrayList<>();
        styleViews = new ArrayList<>();
        wrappedLabels = new ArrayList<>();
    }

    private final void returnGradientView(GradientView view) {
        Assertions.assertMainThread();

        ViewExtensionsKt.removeFromParent(view);
        // A view past the cap of 20 is still detached from its parent, but it is dropped instead
        // of kept.
        if (gradientViews.size() >= 20) {
            return;
        }

        gradientViews.add(view);
    }

    private final void returnImageView(NewsImageView view) {
        Assertions.assertMainThread();

        ViewExtensionsKt.removeFromParent(view);
        // cancel runs before the cap check, so it is called for every returned image view,
        // including one that is dropped.
        view.cancel();
        if (imageViews.size() >= 20) {
            return;
        }

        // Clears the image and background so a reused view shows nothing from its previous item
        // until it is filled again.
        view.getImageView().setImageDrawable(null);
        view.getImageView().setBackgroundColor(Color.TRANSPARENT);
        imageViews.add(view);
    }

    private final void returnStyleView(PlainCardView view) {
        Assertions.assertMainThread();

        ViewExtensionsKt.removeFromParent(view);

        if (styleViews.size() >= 20) {
            return;
        }

        // Resets background, corner radius and border so a reused card starts plain.
        view.setCardBackgroundColor(Color.TRANSPARENT);
        view.setRadius(0.0f);
        view.setBorderColor(null);
        view.setBorderWidth(null);
        styleViews.add(view);
    }

    private final void returnView(FrameLayout view) {
        Assertions.assertMainThread();

        ViewExtensionsKt.removeFromParent(view);

        if (views.size() >= 20) {
            return;
        }

        view.setBackgroundColor(Color.TRANSPARENT);
        views.add(view);
    }

    private final void returnWrappedLabel(LabelWrapper view) {
        Assertions.assertMainThread();

        ViewExtensionsKt.removeFromParent(view);
        if (wrappedLabels.size() >= 20) {
            return;
        }

        // Clears the text so the pooled label carries nothing over from its last use.
        view.getLabel().setText(null);
        view.setBackgroundColor(Color.TRANSPARENT);
        wrappedLabels.add(view);
    }

    public final GradientView dequeueGradientView() {
        Assertions.assertMainThread();

        // removeLast takes the newest entry, so each pool behaves as a stack.
        return gradientViews.isEmpty() ? new GradientView(this.context) : CollectionsKt.removeLast(gradientViews);
    }

    public final NewsImageView dequeueImageView() {
        Assertions.assertMainThread();

        return imageViews.isEmpty() ? new NewsImageView(context) : CollectionsKt.removeLast(imageViews);
    }

    public final LabelWrapper dequeueLabelWrapper() {
        Assertions.assertMainThread();

        return wrappedLabels.isEmpty() ? new LabelWrapper(context) : CollectionsKt.removeLast(wrappedLabels);
    }

    public final PlainCardView dequeueStyleView() {
        Assertions.assertMainThread();

        return styleViews.isEmpty() ? new PlainCardView(context) : CollectionsKt.removeLast(styleViews);
    }

    public final FrameLayout dequeueView() {
        Assertions.assertMainThread();

        // New views are PlainFrameLayout, the class returnViewHierarchy recognises. A FrameLayout
        // of another class that goes through returnViewHierarchy is not pooled.
        return views.isEmpty() ? new PlainFrameLayout(context) : CollectionsKt.removeLast(views);
    }

    /**
     * Containers return their children first and then themselves, so every child is detached and
     * pooled before its parent is reset. The main-thread check happens in the per-type return
     * methods this calls.
     */
    public final void returnViewHierarchy(View view) {
        // Ad views stay attached and untouched, and their children are not visited.
        if (view instanceof BannerAdView) {
            // do not reuse the ad views
        } else {
            Iterator iterator;

            if (view instanceof GradientView) {
                returnGradientView((GradientView) view);
            } else if (view instanceof NewsImageView) {
                returnImageView((NewsImageView) view);
            } else if (view instanceof LabelWrapper) {
                returnWrappedLabel((LabelWrapper) view);
            } else if (view instanceof PlainCardView) {
                // copy the children first, returning them removes them from this parent
                iterator = SequencesKt.toList(ViewGroupKt.getChildren((ViewGroup) view)).iterator();

                while (iterator.hasNext()) {
                    returnViewHierarchy((View) iterator.next());
                }

                returnStyleView((PlainCardView) view);
            } else if (view instanceof PlainFrameLayout) {
                // Same snapshot as for cards, so removals during the walk do not disturb the
                // iteration.
                iterator = SequencesKt.toList(ViewGroupKt.getChildren((ViewGroup) view)).iterator();

                while (iterator.hasNext()) {
                    returnViewHierarchy((View) iterator.next());
                }

                returnView((FrameLayout) view);
            }
        }
    }
}
