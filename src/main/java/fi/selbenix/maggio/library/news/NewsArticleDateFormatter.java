/*
 * Formats an article's date through the injected formatter. When the updated date formats to a
 * different string, both strings are filled into a localized placeholder.
 */
package fi.selbenix.maggio.library.news;

import kotlin.jvm.internal.Intrinsics;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.standalone.R;


public final class NewsArticleDateFormatter implements NewsArticleDateFormatting {
    private final DateFormatter dateFormatter;
    private final LocaleContext localeContext;

    public NewsArticleDateFormatter(DateFormatter dateFormatter) {
        this.dateFormatter = dateFormatter;
        LocaleContext localeContext = LocaleContextHolder.INSTANCE.getLocaleContext();
        this.localeContext = localeContext;
    }

    @Override
    public String formatDate(NewsArticle article) {
        String articleDate = this.dateFormatter.getFormattedDate(article.date);
        String updatedDate = this.dateFormatter.getFormattedDate(article.getUpdatedDate());
        // If either formatted date is null, or both give the same text, the plain article date is
        // returned, and that can itself be null.
        return articleDate != null && updatedDate != null && !Intrinsics.areEqual(articleDate, updatedDate) ? this.
                localeContext.getString(R.string.ui_article_news_updated_data_placeholder, new Object[]{articleDate, updatedDate}) : articleDate;
    }

    public final DateFormatter getDateFormatter() {
        return dateFormatter;
    }
}
