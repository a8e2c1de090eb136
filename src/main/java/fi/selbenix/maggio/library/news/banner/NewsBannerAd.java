/*
 * A banner ad entry in the news list, mapped to and from JSON by Gson through the serialized
 * names. getItemType always reports NewsItemType.AD so list code can tell it apart from other
 * NewsItem kinds.
 */
package fi.selbenix.maggio.library.news.banner;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import fi.selbenix.maggio.library.news.NewsItem;
import fi.selbenix.editions.internal.provider.RawJsonAdapter;

import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;

public final class NewsBannerAd implements NewsItem {
    @SerializedName("id")
    private final UUID id;

    @SerializedName("list_layout_style")
    private final String listLayoutStyle;

    @SerializedName("ad_provider")
    private final String adProvider;

    /**
     * Gson reads and writes ad_data through RawJsonAdapter instead of its default String handling.
     */
    @JsonAdapter(RawJsonAdapter.class)
    @SerializedName("ad_data")
    private final String adData;

    /**
     * listLayoutStyle, adProvider and id must not be null, but adData may be. Gson normally
     * creates instances by reflection without calling this constructor, so these checks apply only
     * when the object is built directly.
     */
    public NewsBannerAd(String listLayoutStyle, String adProvider, String adData, UUID id) {

        Intrinsics.checkNotNullParameter(listLayoutStyle, "listLayoutStyle");
        Intrinsics.checkNotNullParameter(adProvider, "adProvider");
        Intrinsics.checkNotNullParameter(id, "id");

        this.listLayoutStyle = listLayoutStyle;
        this.adProvider = adProvider;
        this.adData = adData;
        this.id = id;
    }

    public final String getAdData() {
        return this.adData;
    }

    public final String getAdProvider() {
        return this.adProvider;
    }

    public final UUID getId() {
        return this.id;
    }

    public NewsItem.NewsItemType getItemType() {
        return NewsItem.NewsItemType.AD;
    }

    public final String getListLayoutStyle() {
        return this.listLayoutStyle;
    }
}
