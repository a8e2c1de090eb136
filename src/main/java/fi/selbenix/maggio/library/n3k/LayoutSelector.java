/*
 * Chooses the layout for a single feed item by evaluating configured conditionals against it.
 * layout turns the given namespace into an evaluation context. It then walks the layouts for the
 * item's kind in configured order and returns the first one whose conditional is true, or
 * NotFound. Articles are first tested against an optional ignore conditional. Each conditional
 * runs with an overlay that exposes the item under "self", and any evaluation failure is logged
 * and counted as false, so a broken expression only skips its own layout.
 */
package fi.selbenix.maggio.library.n3k;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode;
import fi.selbenix.common.appconfig.n3k.ItemLayout;
import fi.selbenix.common.appconfig.n3k.LayoutSpecification;

import java.util.Iterator;
import java.util.Map;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

public final class LayoutSelector {
    private final StylingLog log;
    private final LayoutSpecification layoutSpec;
    /**
     * Invoked once per layout call; the resulting context is shared by every conditional evaluated
     * during that call.
     */
    private final Function1<? super EvaluationNamespace, EvaluationContext> makeContext;
    /**
     * Exposed to conditionals as self.root.
     */
    private final ScreenLayouter screenLayouter;

    public LayoutSelector(LayoutSpecification layoutSpecification, StylingLog stylingLog, Function1<? super EvaluationNamespace, EvaluationContext> makeContext, ScreenLayouter screenLayouter) {
        Intrinsics.checkNotNullParameter(layoutSpecification, "layoutSpec");
        Intrinsics.checkNotNullParameter(stylingLog, "log");
        Intrinsics.checkNotNullParameter(makeContext, "makeContext");
        Intrinsics.checkNotNullParameter(screenLayouter, "screenLayouter");
        this.layoutSpec = layoutSpecification;
        this.log = stylingLog;
        this.makeContext = makeContext;
        this.screenLayouter = screenLayouter;
    }

    /**
     * Returns Ignore, a Layout wrapping the first matching ItemLayout, or NotFound. Any other
     * ItemInfo subtype throws NoWhenBranchMatchedException.
     */
    public final SelectedLayout layout(ItemInfo itemInfo, EvaluationNamespace namespace) {
        Object titleCandidate;
        Object articleCandidate;
        Intrinsics.checkNotNullParameter(itemInfo, "itemInfo");
        Intrinsics.checkNotNullParameter(namespace, "namespace");
        EvaluationContext context = this.makeContext.invoke(namespace);
        if (itemInfo instanceof ItemInfo.Article) {
            ExpressionTreeNode it = this.layoutSpec.getIgnoreArticles();
            // A missing ignore conditional means no article is ignored. The ignore check runs
            // before any article layout is tried, so it takes precedence over all of them.
            if (it != null ? conditional(it, ((ItemInfo.Article) itemInfo).getInfo(), context) : false) {
                return SelectedLayout.Ignore.INSTANCE;
            }
            // Order matters: if layouts [A, B] both have true conditionals, A is chosen and B's
            // conditional is never evaluated.
            Iterator<ItemLayout> iterator = this.layoutSpec.getArticleLayouts().iterator();
            while (true) {
                if (iterator.hasNext()) {
                    articleCandidate = iterator.next();
                    if (conditional(((ItemLayout) articleCandidate).getConditional(), ((ItemInfo.Article) itemInfo).getInfo(), context)) {
                        break;
                    }
                } else {
                    articleCandidate = null;
                    break;
                }
            }
            ItemLayout articleLayout = (ItemLayout) articleCandidate;
            if (articleLayout != null) {
                return new SelectedLayout.Layout(articleLayout);
            }
            // Also reached when the article layout list is empty or every conditional failed or
            // was false.
            return SelectedLayout.NotFound.INSTANCE;
        } else if (itemInfo instanceof ItemInfo.Title) {
            // Titles have no ignore step and go straight to the title layouts.
            Iterator<ItemLayout> titleIterator = this.layoutSpec.getTitleLayouts().iterator();
            while (true) {
                if (titleIterator.hasNext()) {
                    titleCandidate = titleIterator.next();
                    if (conditional(((ItemLayout) titleCandidate).getConditional(), ((ItemInfo.Title) itemInfo).getInfo(), context)) {
                        break;
                    }
                } else {
                    titleCandidate = null;
                    break;
                }
            }
            ItemLayout titleLayout = (ItemLayout) titleCandidate;
            if (titleLayout != null) {
                return new SelectedLayout.Layout(titleLayout);
            }
            return SelectedLayout.NotFound.INSTANCE;
        } else if (itemInfo instanceof ItemInfo.BannerAd) {
            ItemLayout bannerLayout = null;
            // Banner ads use their own layout list and the BannerAdInfo overload of conditional.
            for (ItemLayout candidate : this.layoutSpec.getBannerLayouts()) {
                if (conditional(candidate.getConditional(), ((ItemInfo.BannerAd) itemInfo).getInfo(), context)) {
                    bannerLayout = candidate;
                    break;
                }
            }
            if (bannerLayout != null) {
                return new SelectedLayout.Layout(bannerLayout);
            }
            return SelectedLayout.NotFound.INSTANCE;
        } else {
            throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Builds a "self" map whose "article" entry wraps the article for evaluation, with
     * "articleInfo" holding the info itself and "root" the screen layouter. This map is added as
     * an overlay namespace on the given context, so each call gets its own scoped context without
     * altering the shared one.
     */
    private final boolean conditional(ExpressionTreeNode expressionTreeNode, ArticleInfo articleInfo, EvaluationContext evaluationContext) {
        Map scopeMap;
        Map variablesMap;
        Pair[] pairArr = new Pair[3];
        pairArr[0] = new Pair("article", new EvaluationNamespaceArticleWrapper(articleInfo.getArticle()));
        pairArr[1] = new Pair("articleInfo", articleInfo);
        pairArr[2] = new Pair("root", this.screenLayouter);
        scopeMap = MapsKt.mapOf(pairArr);
        variablesMap = MapsKt.mapOf(new Pair("self", scopeMap));
        EvaluationContext scopedContext = evaluationContext.withOverlayNamespace(new MapNamespace(variablesMap));
        try {
            return ExpressionEvaluatorKt.evaluateConditional(expressionTreeNode, scopedContext);
        } catch (Exception e) {
            this.log.warn("Error evaluating layout conditional for article", e, MapsKt.mapOf(new Pair("conditional", expressionTreeNode)));
            return false;
        }
    }

    /**
     * Banner ads are exposed under self.titleInfo, the same key titles use, along with self.root;
     * no article entry is provided.
     */
    private final boolean conditional(ExpressionTreeNode expressionTreeNode, BannerAdInfo bannerAdInfo, EvaluationContext evaluationContext) {
        Map scopeMap;
        Map variablesMap;
        Pair[] pairArr = new Pair[2];
        pairArr[0] = new Pair("titleInfo", bannerAdInfo);
        pairArr[1] = new Pair("root", this.screenLayouter);
        scopeMap = MapsKt.mapOf(pairArr);
        variablesMap = MapsKt.mapOf(new Pair("self", scopeMap));
        EvaluationContext scopedContext = evaluationContext.withOverlayNamespace(new MapNamespace(variablesMap));
        try {
            return ExpressionEvaluatorKt.evaluateConditional(expressionTreeNode, scopedContext);
        } catch (Exception e) {
            this.log.warn("Error evaluating layout conditional for title", e, MapsKt.mapOf(new Pair("conditional", expressionTreeNode)));
            return false;
        }
    }

    /**
     * Titles see only self.titleInfo and self.root.
     */
    private final boolean conditional(ExpressionTreeNode expressionTreeNode, TitleInfo titleInfo, EvaluationContext evaluationContext) {
        Map scopeMap;
        Map variablesMap;
        Pair[] pairArr = new Pair[2];
        pairArr[0] = new Pair("titleInfo", titleInfo);
        pairArr[1] = new Pair("root", this.screenLayouter);
        scopeMap = MapsKt.mapOf(pairArr);
        variablesMap = MapsKt.mapOf(new Pair("self", scopeMap));
        EvaluationContext scopedContext = evaluationContext.withOverlayNamespace(new MapNamespace(variablesMap));
        try {
            return ExpressionEvaluatorKt.evaluateConditional(expressionTreeNode, scopedContext);
        } catch (Exception e) {
            this.log.warn("Error evaluating layout conditional for title", e, MapsKt.mapOf(new Pair("conditional", expressionTreeNode)));
            return false;
        }
    }
}
