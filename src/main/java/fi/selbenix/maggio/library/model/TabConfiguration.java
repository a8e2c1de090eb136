package fi.selbenix.maggio.library.model;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import fi.selbenix.maggio.library.editorialpicks.EditorialPicksConfiguration;
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration;
import fi.selbenix.editions.internal.provider.RawJsonAdapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public class TabConfiguration {

    public static final int PINNING_NONE = 0;
    public static final int PINNING_LEFT = 1;
    public static final int PINNING_RIGHT = 2;
    @IntDef({
        PINNING_NONE,
        PINNING_LEFT,
        PINNING_RIGHT
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Pinning {
    }
    /**
     * The tags for archives by product to fetch the editions from
     */
    @SerializedName("main_product_tags")
    public String[] mainProductTags;

    /**
     * Secondary product tags
     */
    @SerializedName("secondary_product_tags")
    public String[] secondaryProductTags;

    /**
     * Just for user consumption
     */
    public String name;

    /**
     * The tag for archives by product to fetch the editions from
     */
    @SerializedName("product_tag")
    public String productTag;

    /**
     * The tags for archives by product to fetch the editions from
     */
    @SerializedName("product_tags")
    public String[] productTags;

    /**
     * The tag for archives by organization to fetch the editions from
     */
    @SerializedName("organization_tag")
    public String organizationTag;

    /**
     * News feed configuration for this tab
     */
    @SerializedName("news_feed_config")
    public NewsFeedClientConfiguration newsFeedConfig;

    /**
     * Content API URL
     */
    @SerializedName("url_content")
    public String contentUrl;

    /**
     * Product tags of newspaper products that should have a secondary publish date
     */
    @SerializedName("publish_date_additional_secondary_product_tags")
    public String[] publishDateAdditionalSecondaryProductTags;

    /**
     * Timezone used to build the date (issue / article publish date) string
     */
    @SerializedName("publish_date_timezone")
    public String publishDateTimezone;

    /**
     * List of tabs that belong to this springboard.
     */
    @SerializedName("springboard_tabs")
    public String[] springboardTabs;

    /**
     * Springboard configs for this Tab.
     */
    @SerializedName("springboard_config")
    public SpringboardConfig springboardConfig;
    /**
     * @hide
     * String identifier for this tab
     */
    private String identifier;
    /**
     * Cached springboard config, resolved by getSpringboardConfig().
     */
    private SpringboardConfig _springboardConfig;
    @SerializedName("related_push_topic_id")
    public String relatedPushTopicId;
    @SerializedName("analytics_data")
    @JsonAdapter(RawJsonAdapter.class)
    public String analyticsData;
    @SerializedName("url_content_token_fragment_key")
    public String urlContentTokenFragmentKey;

    /**
     * Set the identifier for the tab.
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * The identifier for this tab.
     */
    public String getIdentifier() {
        // An explicit identifier always wins over the derived one.
        if (identifier != null) {
            return identifier;
        } else {
            // Handle the case where a tab is not explicitly assigned an identifier. Tab name is
            // used when available, missing that a random UUID. Spaces are removed from the
            // lower-cased name.
            if (name == null) {
                // A new UUID on every call, so an unnamed tab without an identifier returns a
                // different id each time.
                return UUID.randomUUID().toString();
            } else {
                // For example, "Top News" becomes "topnews"; Locale.ROOT keeps the lowering
                // locale-independent.
                return name.toLowerCase(Locale.ROOT).replace(" ", "");
            }
        }
    }

    @SerializedName("title")
    public String title;

    /**
     * Define if the tabs should remain pinned to one side of the screen when the tab strip is scrolling
     */
    public String pinning;

    @SerializedName("editorial_picks")
    public EditorialPicksConfiguration editorialPicksConfiguration;

    /**
     * The side the tab is pinned to according to its `pinning` property, or none
     *
     * @return {@link #PINNING_NONE}, {@link #PINNING_LEFT} or {@link #PINNING_RIGHT}
     */
    public int getPinning() {
        // Compared exactly and case-sensitively; "Left" or any other value gives PINNING_NONE.
        if ("left".equals(pinning)) {
            return PINNING_LEFT;
        } else if ("right".equals(pinning)) {
            return PINNING_RIGHT;
        }

        return PINNING_NONE;
    }

    /**
     * @return When multiple product tags are specified in JSON, they are returned as an array. If only one custom product tag is specified in JSON
     * as product_tag, it is still always returned as an array of one element for ease of use.
     */
    @Nullable
    public String[] getProductTags() {
        // productTags takes priority; productTag is used only when the array is absent.
        if (productTags != null) {
            return productTags;
        } else if (productTag != null) {
            return new String[]{productTag};
        }
        return null;
    }

    /**
     * Return the springboard config, preferring the configured one and falling back to one built
     * from springboardTabs. The result is cached.
     */
    public SpringboardConfig getSpringboardConfig() {
        // Once resolved the cached value never updates, even if springboardConfig or
        // springboardTabs change later.
        if (_springboardConfig != null) {
            return _springboardConfig;
        }

        // An explicit springboardConfig wins over springboardTabs; with neither, null is returned
        // and nothing is cached.
        if (springboardConfig != null) {
            _springboardConfig = springboardConfig;
        } else if (springboardTabs != null) {
            // Build a config from the springboard tab list
            _springboardConfig = new SpringboardConfig(
                Arrays.asList(springboardTabs),
                null,
                null,
                null,
                null,
                null,
                null
            );
        }

        return _springboardConfig;
    }

    @Override
    public int hashCode() {
        // Must cover the same fields as equals; array fields are mixed in separately by content,
        // not identity.
        int result = Objects.hash(identifier, name, productTag, organizationTag, newsFeedConfig, contentUrl, publishDateTimezone,
            springboardConfig, pinning, editorialPicksConfiguration, analyticsData);
        result = 31 * result + Arrays.hashCode(mainProductTags);
        result = 31 * result + Arrays.hashCode(secondaryProductTags);
        result = 31 * result + Arrays.hashCode(productTags);
        result = 31 * result + Arrays.hashCode(publishDateAdditionalSecondaryProductTags);
        result = 31 * result + Arrays.hashCode(springboardTabs);
        return result;
    }

    @Override
    public String toString() {
        return "TabConfiguration{" +
            "mainProductTags=" + Arrays.toString(mainProductTags) +
            ", identifier='" + identifier + '\'' +
            ", name='" + name + '\'' +
            ", secondaryProductTags=" + Arrays.toString(secondaryProductTags) +
            ", productTag='" + productTag + '\'' +
            ", productTags=" + Arrays.toString(productTags) +
            ", organizationTag='" + organizationTag + '\'' +
            ", newsFeedConfig=" + newsFeedConfig +
            ", contentUrl='" + contentUrl + '\'' +
            ", publishDateAdditionalSecondaryProductTags=" + Arrays.toString(publishDateAdditionalSecondaryProductTags) +
            ", publishDateTimezone='" + publishDateTimezone + '\'' +
            ", springboardTabs=" + Arrays.toString(springboardTabs) +
            ", springboardConfig=" + springboardConfig +
            ", pinning='" + pinning + '\'' +
            ", editorialPicksConfiguration=" + editorialPicksConfiguration +
            ", analyticsData='" + analyticsData + '\'' +
            '}';
    }

    /**
     * A tab with a news feed config and no product tags is a news tab.
     */
    public boolean isNewsTab() {
        // productTag is already covered by getProductTags(), so any product tag field excludes the
        // news tab.
        return newsFeedConfig != null && getProductTags() == null && productTag == null && mainProductTags == null && secondaryProductTags == null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TabConfiguration that = (TabConfiguration) o;
        // Compares the raw springboardConfig, not the cached value, and leaves out
        // relatedPushTopicId and urlContentTokenFragmentKey.
        return Arrays.equals(mainProductTags, that.mainProductTags) &&
            Objects.equals(identifier, that.identifier) &&
            Objects.equals(name, that.name) &&
            Arrays.equals(secondaryProductTags, that.secondaryProductTags) &&
            Objects.equals(productTag, that.productTag) &&
            Arrays.equals(productTags, that.productTags) &&
            Objects.equals(organizationTag, that.organizationTag) &&
            Objects.equals(newsFeedConfig, that.newsFeedConfig) &&
            Objects.equals(contentUrl, that.contentUrl) &&
            Arrays.equals(publishDateAdditionalSecondaryProductTags, that.publishDateAdditionalSecondaryProductTags) &&
            Objects.equals(publishDateTimezone, that.publishDateTimezone) &&
            Arrays.equals(springboardTabs, that.springboardTabs) &&
            Objects.equals(springboardConfig, that.springboardConfig) &&
            Objects.equals(pinning, that.pinning) &&
            Objects.equals(editorialPicksConfiguration, that.editorialPicksConfiguration) &&
            Objects.equals(analyticsData, that.analyticsData);
    }
}
