/*
 * Gson-mapped issue from a remote feed. It carries identity and naming, publication state, product
 * and organization tags, purchase options in IapProducts, and cover image URL and size. A Variant
 * holds the download details: archive and metadata URLs and sizes, IVs, key and source hash.
 * Fields with SerializedName take snake_case JSON keys; the rest, such as coverImageUrl or
 * variant, match their camelCase Java names.
 */
package fi.selbenix.editions.internal.model;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.IntSize;

import java.util.UUID;

public class RemoteIssue {

    public static class Variant {
        public String name;
        public long archiveSize;
        public String archiveUrl;

        public String iv;
        public String key;

        public String sourceIv;

        public long metadataSize;
        public String metadataUrl;
        public String sourceHash;
        public long sourceSize;

        /**
         * Gives Gson a no-argument constructor to create instances through.
         */
        public Variant() {
        }

        /**
         * Copies each of the ten fields, all strings or primitives, so the copy shares no mutable
         * state with other; a field added to Variant must be added here too.
         */
        public Variant(Variant other) {
            this.name = other.name;
            this.archiveSize = other.archiveSize;
            this.archiveUrl = other.archiveUrl;
            this.iv = other.iv;
            this.key = other.key;
            this.sourceIv = other.sourceIv;
            this.metadataSize = other.metadataSize;
            this.metadataUrl = other.metadataUrl;
            this.sourceHash = other.sourceHash;
            this.sourceSize = other.sourceSize;
        }

        @Override
        public String toString() {
            return "Variant{" +
                    "name='" + name + '\'' +
                    ", archiveSize=" + archiveSize +
                    ", archiveUrl='" + archiveUrl + '\'' +
                    ", iv='" + iv + '\'' +
                    ", key='" + key + '\'' +
                    ", sourceIv='" + sourceIv + '\'' +
                    ", metadataSize=" + metadataSize +
                    ", metadataUrl='" + metadataUrl + '\'' +
                    ", sourceHash='" + sourceHash + '\'' +
                    ", sourceSize=" + sourceSize +
                    '}';
        }
    }

    public int id;
    public String guid;
    public String name;

    @SerializedName("created_at")
    public String createdAt;

    @SerializedName("updated_at")
    public String updatedAt;

    @SerializedName("product_name")
    public String productName;

    @SerializedName("product_tag")
    public String productTag;

    @SerializedName("published")
    public boolean isPublished;

    @SerializedName("published_at")
    public String publishedAt;

    @SerializedName("iap_products")
    public IapProducts iapProducts;

    @SerializedName("description")
    public String description;

    @SerializedName("org")
    public String organizationTag;

    @SerializedName("product")
    public String product;

    public String coverImageUrl;
    public IntSize coverImageSize;

    public Variant variant;
    public int metadataVersion;
    public int packageVersion;

    @SerializedName("is_available_free")
    public boolean isAvailableFree;

    /**
     * Parses guid with UUID.fromString, which throws IllegalArgumentException for malformed text
     * such as "abc" and NullPointerException when guid is null.
     */
    public UUID getUuid() {
        return UUID.fromString(guid);
    }

    /**
     * organizationTag, product and isAvailableFree are not printed.
     */
    @Override
    public String toString() {
        return "RemoteIssue{" +
                "id=" + id +
                ", guid='" + guid + '\'' +
                ", name='" + name + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                ", productName='" + productName + '\'' +
                ", productTag='" + productTag + '\'' +
                ", isPublished=" + isPublished +
                ", publishedAt='" + publishedAt + '\'' +
                ", iapProducts=" + iapProducts +
                ", description='" + description + '\'' +
                ", coverImageUrl='" + coverImageUrl + '\'' +
                ", coverImageSize='" + coverImageSize + '\'' +
                ", variant=" + variant +
                ", metadataVersion=" + metadataVersion +
                ", packageVersion=" + packageVersion +
                '}';
    }
}
