/*
 * Links news articles into parent-child trees and removes top-level entries that already appear
 * inside such a tree. collectChildren indexes the articles in a list by publisher id, then
 * attaches each article to the article named by its parent, mutating those articles in place.
 * containsChild walks a subtree depth-first and is used to refuse links that would form a cycle.
 * removeTopLevelDuplicatesOfChildItems then gathers every descendant of each top-level article and
 * drops any top-level article whose uuid is among them, so it needs the trees to be built first.
 */
package fi.selbenix.maggio.library.n3k;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.news.NewsArticle;
import fi.selbenix.maggio.library.news.NewsItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class ParentRelationshipKt {
    /**
     * Process and ensure the parent-child relationships in [items].
     *
     * @return The input list, with parent-child relationships formed.
     */
    public static final List<NewsItem> collectChildren(List<? extends NewsItem> items) {
        NewsArticle newsArticle;
        NewsArticle newsArticle2;
        String parent;
        Intrinsics.checkNotNullParameter(items, "items");
        // Only NewsArticle entries take part in linking; any other NewsItem is skipped here and
        // again in the second loop.
        ArrayList<NewsArticle> arrayList2 = new ArrayList<>();
        for (NewsItem next : items) {
            if (next instanceof NewsArticle) {
                newsArticle = (NewsArticle) next;
            } else {
                newsArticle = null;
            }
            if (newsArticle != null) {
                arrayList2.add(newsArticle);
            }
        }
        // Sizes the map from the article count but never below 16, so small lists get the default
        // capacity.
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(arrayList2, 10));
        if (capacity < 16) {
            capacity = 16;
        }
        LinkedHashMap<String, NewsArticle> linkedHashMap2 = new LinkedHashMap<>(capacity);
        for (NewsArticle next2 : arrayList2) {
            // Keyed by publisher id; if two articles share an id, the later one replaces the
            // earlier as the value, so children attach to the last one listed.
            linkedHashMap2.put(next2.getPublisherId(), next2);
        }
        for (NewsItem next3 : items) {
            if (next3 instanceof NewsArticle) {
                newsArticle2 = (NewsArticle) next3;
            } else {
                newsArticle2 = null;
            }
            if (newsArticle2 != null) {
                parent = newsArticle2.getParent();
            } else {
                parent = null;
            }
            // For an item that is not an article, parent is null and the condition below skips it
            // whatever this lookup returns.
            NewsArticle newsArticle3 = linkedHashMap2.get(parent);
            if (!(newsArticle2 == null || parent == null || newsArticle3 == null)) {
                // Refuses the link when the parent's publisher id is already in the child's
                // subtree. Example: B was attached under A earlier and A names B as its parent, so
                // containsChild(A, B's id) finds B and the link is skipped. An article naming its
                // own id as parent is caught at the subtree's root.
                if (containsChild(newsArticle2, newsArticle3.getPublisherId())) {
                    Log.warn("Circular parent-child relationship between " + newsArticle2.getPublisherId() + " and " + parent + ", breaking it");
                } else {
                    NewsArticle newsArticle4 = null;
                    // Searches the parent's current children by equals so that repeated calls over
                    // the same list do not append an article twice; a null children list counts as
                    // having no match.
                    List<NewsArticle> children = newsArticle3.getChildren();
                    if (children != null) {
                        Iterator<NewsArticle> it = children.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            NewsArticle next4 = it.next();
                            if (Intrinsics.areEqual(next4, newsArticle2)) {
                                newsArticle4 = next4;
                                break;
                            }
                        }
                    }
                    if (newsArticle4 == null) {
                        newsArticle3.appendChild(newsArticle2);
                    }
                }
            }
        }
        // Returns the same list object; only the articles' child lists have changed.
        return (List<NewsItem>) items;
    }

    /**
     * True when the article itself or any descendant has the given publisher id, found by
     * recursing through each child list in order; null child lists count as empty.
     */
    public static final boolean containsChild(NewsArticle newsArticle, String str) {
        Intrinsics.checkNotNullParameter(newsArticle, "article");
        Intrinsics.checkNotNullParameter(str, "publishedId");
        if (Intrinsics.areEqual(newsArticle.getPublisherId(), str)) {
            return true;
        }
        List<NewsArticle> children = newsArticle.getChildren();
        if (children == null) {
            children = CollectionsKt.emptyList();
        }
        for (NewsArticle newsArticle2 : children) {
            if (containsChild(newsArticle2, str)) {
                return true;
            }
        }
        return false;
    }

    public static final List<NewsItem> removeTopLevelDuplicatesOfChildItems(List<? extends NewsItem> list) {
        NewsArticle newsArticle;
        Intrinsics.checkNotNullParameter(list, "items");
        ArrayList<NewsArticle> arrayList = new ArrayList<>();
        for (NewsItem item : list) {
            NewsArticle topLevelArticle;
            if (item instanceof NewsArticle) {
                topLevelArticle = (NewsArticle) item;
            } else {
                topLevelArticle = null;
            }
            // Non-article items give an empty list, so only articles contribute descendants.
            arrayList.addAll(removeTopLevelDuplicatesOfChildItems$childrenOfTopLevelItem(topLevelArticle));
        }
        ArrayList uuids = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
        for (NewsArticle child : arrayList) {
            uuids.add(child.uuid());
        }
        // A set of uuids of every article nested anywhere below a top-level article. Example: with
        // [A, B] and B a child of A, B's uuid is in the set, so the loop below keeps only A.
        Set uuid = CollectionsKt.toSet(uuids);
        ArrayList<NewsItem> arrayList2 = new ArrayList<>();
        for (NewsItem t : list) {
            if (t instanceof NewsArticle) {
                newsArticle = (NewsArticle) t;
            } else {
                newsArticle = null;
            }
            boolean z = true;
            // Non-article items are always kept; articles are dropped only when their uuid appears
            // as some article's descendant.
            if (newsArticle != null && uuid.contains(newsArticle.uuid())) {
                z = false;
            }
            if (z) {
                arrayList2.add(t);
            }
        }
        // Builds and returns a new list; the input list is not modified.
        return arrayList2;
    }

    /**
     * Returns every descendant of the item in pre-order: each child, then that child's own
     * descendants. Items that are not articles, or have null children, yield an empty list.
     */
    private static final List<NewsArticle> removeTopLevelDuplicatesOfChildItems$children(NewsItem newsItem) {
        Iterable<NewsArticle> iterable;
        NewsArticle newsArticle;
        if (newsItem instanceof NewsArticle) {
            newsArticle = (NewsArticle) newsItem;
        } else {
            newsArticle = null;
        }
        if (!(newsArticle == null || (iterable = newsArticle.getChildren()) == null)) {
            List<NewsArticle> arrayList = new ArrayList<>();
            Iterator<NewsArticle> it = iterable.iterator();
            while (it.hasNext()) {
                NewsArticle child = it.next();
                arrayList.add(child);
                arrayList.addAll(removeTopLevelDuplicatesOfChildItems$children(child));
            }
            return arrayList;
        }
        return CollectionsKt.emptyList();
    }

    /**
     * Returns all descendants of a top-level article: the descendants of its children first, then
     * the direct children appended at the end. Order does not matter to the caller, which turns
     * the uuids into a set.
     */
    private static final List<NewsArticle> removeTopLevelDuplicatesOfChildItems$childrenOfTopLevelItem(NewsItem newsItem) {
        NewsArticle newsArticle;
        if (newsItem instanceof NewsArticle) {
            newsArticle = (NewsArticle) newsItem;
        } else {
            newsArticle = null;
        }
        List<NewsArticle> list = CollectionsKt.emptyList();
        if (newsArticle == null) {
            return list;
        }
        List<NewsArticle> children = newsArticle.getChildren();
        if (children == null) {
            children = list;
        }
        Iterable<NewsArticle> children2 = newsArticle.getChildren();
        if (children2 != null) {
            list = new ArrayList<>();
            Iterator<NewsArticle> it = children2.iterator();
            while (it.hasNext()) {
                list.addAll(removeTopLevelDuplicatesOfChildItems$children(it.next()));
            }
        }
        return CollectionsKt.plus(list, children);
    }
}
