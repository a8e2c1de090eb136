/*
 * Presents ArticleSwiperContent as swiper entries. The constructor builds one article entry per
 * article, in article order, each with an empty string as its second argument. Tab ids and
 * sections are passed straight through to the content. managesAds is never assigned, so it stays
 * false.
 */
package fi.selbenix.maggio.library.news;

import java.util.ArrayList;
import java.util.List;

public final class NewsArticleFragmentArticlesSwiper1 implements NewsArticleFragmentArticles {
    /**
     * Built once in the constructor; entries() returns this same list object, not a copy.
     */
    private List<NewsArticleFragmentArticles.SwiperEntry> swiperEntries;
    private boolean managesAds;
    private final ArticleSwiperContent swiperContent;

    public NewsArticleFragmentArticlesSwiper1(ArticleSwiperContent swiperContent) {
        this.swiperContent = swiperContent;
        List<NewsArticleFragmentArticles.SwiperEntry> entries = new ArrayList<>();

        for (NewsArticle article : swiperContent.getArticles()) {
            // The identification is built from each article, with an empty string passed alongside
            // it for every entry.
            entries.add(new NewsArticleFragmentArticles.SwiperEntry.Article(new NewsArticleIdentification(article), ""));
        }

        this.swiperEntries = entries;
    }

    @Override
    public String tabIdForArticle(NewsArticle article) {
        return this.swiperContent.tabIdForArticle(article);
    }

    @Override
    public void didShowEntryAt(int entryIndex) {
    }

    @Override
    public void removeEntry(int entryIndex) {
    }

    @Override
    public List<NewsArticleFragmentArticles.SwiperEntry> entries() {
        return this.swiperEntries;
    }

    @Override
    public boolean getManagesAds() {
        return this.managesAds;
    }

    @Override
    public List<TocViewEntry> getSections() {
        return this.swiperContent.getSections();
    }

    public final ArticleSwiperContent getSwiperContent() {
        return this.swiperContent;
    }
}
