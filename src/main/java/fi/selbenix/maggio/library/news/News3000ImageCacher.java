/*
 * Turns a list of image items into URLs through the URL maker, drops images for which it returns
 * null, and hands the collected URLs to the precache function in a single call.
 */
package fi.selbenix.maggio.library.news;

import fi.selbenix.maggio.library.n3k.DisplayItem;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class News3000ImageCacher {
    private final News3000ImageURLMaker urlMaker;
    /**
     * Invoked once per cacheImages call with the collection of URLs, even when that collection is
     * empty.
     */
    private final Function1 precacheImages;

    public News3000ImageCacher(News3000ImageURLMaker urlMaker, Function1 precacheImages) {
        this.urlMaker = urlMaker;
        this.precacheImages = precacheImages;
    }

    public final void cacheImages(List<DisplayItem.Image> images) {
        Collection<URL> result = new ArrayList<>();

        for (DisplayItem.Image image : images) {
            URL url = this.urlFor(image);
            if (url != null) {
                result.add(url);
            }
        }

        this.precacheImages.invoke(result);
    }

    private final URL urlFor(DisplayItem.Image image) {
        return this.urlMaker.urlForImage(image);
    }
}
