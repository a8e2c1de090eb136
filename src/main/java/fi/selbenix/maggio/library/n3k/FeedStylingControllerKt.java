/*
 * Collects every image display item from a list of positioned articles. It takes each article's
 * display item and walks styling wrappers recursively, so nested images come out in depth-first
 * order.
 */
package fi.selbenix.maggio.library.n3k;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;


public final class FeedStylingControllerKt {
    /**
     * Text, rectangle and spacer items are skipped. Any other display item subtype throws
     * NoWhenBranchMatchedException.
     */
    private static final List<DisplayItem.Image> findDisplayItemImages(List<? extends DisplayItem> list) {
        ArrayList arrayList = new ArrayList();
        Iterator<? extends DisplayItem> it = list.iterator();
        while (it.hasNext()) {
            DisplayItem next = it.next();
            if (next instanceof DisplayItem.Image) {
                arrayList.addAll(CollectionsKt.listOf(next));
            } else if (next instanceof DisplayItem.Styling) {
                // Styling children are flattened in place, so [Image A, Styling[Text, Image B]]
                // yields [A, B].
                arrayList.addAll(findDisplayItemImages(((DisplayItem.Styling) next).getChildren()));
            } else if (!(next instanceof DisplayItem.Text) && !(next instanceof DisplayItem.Rectangle) && !(next instanceof DisplayItem.Spacer)) {
                throw new NoWhenBranchMatchedException();
            }
        }
        return arrayList;
    }

    static final List<DisplayItem.Image> findImages(List<PositionedArticle> list) {
        List<PositionedArticle> articles = list;
        // Pre-sized to the number of articles, since each one contributes exactly one top-level
        // display item.
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(articles, 10));
        Iterator<PositionedArticle> it = articles.iterator();
        while (it.hasNext()) {
            arrayList.add(it.next().getPositionedItem().getDisplayItem());
        }
        return findDisplayItemImages(arrayList);
    }
}
