/*
 * Builds an Edition from the cursor's current row, using column positions from ColumnIndexes and a
 * date format supplied by the caller. The master_cover_json text is parsed with org.json for cover
 * width, height and url. The product tag is qualified with the organization tag. Bad dates or
 * cover JSON surface as ParseException or JSONException.
 */
package fi.selbenix.editions.internal.provider;

import android.database.Cursor;

import fi.selbenix.common.IntSize;
import fi.selbenix.editions.Edition;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaginatorImplKt {

    public static final Edition readEdition(Cursor cursor, ColumnIndexes indexes, SimpleDateFormat dateFormat)
            throws ParseException, JSONException {
        UUID id = UUID.fromString(cursor.getString(indexes.getIdIndex()));
        // SimpleDateFormat keeps mutable state, so the caller's instance must not be used from
        // several threads at once.
        Date publishedAt = dateFormat.parse(cursor.getString(indexes.getPublishedAtIndex()));
        if (publishedAt == null) {
            return null;
        }
        String name = cursor.getString(indexes.getNameIndex());
        String description = cursor.getString(indexes.getDescriptionIndex());
        String productName = cursor.getString(indexes.getProductNameIndex());
        String organizationTag = cursor.getString(indexes.getOrganizationTagIndex());
        String productTag = cursor.getString(indexes.getProductTagIndex());
        // The flag is stored as an integer; any positive value means free, and zero or negative
        // means not free.
        boolean isAvailableFree = cursor.getInt(indexes.isAvailableFreeIndex()) > 0;
        String masterCoverJson = cursor.getString(indexes.getMasterCoverJsonIndex());
        int metadataVersion = cursor.getInt(indexes.getMetadataVersionIndex());
        int packageVersion = cursor.getInt(indexes.getPackageVersionIndex());
        JSONObject cover = new JSONObject(masterCoverJson);
        int width = cover.getInt("width");
        int height = cover.getInt("height");
        String coverUrl = cover.getString("url");
        // Product tags are qualified with the organization unless they are the same
        String actualProductTag = productTag;
        // For example, org acme with product daily gives acme/daily, while org acme with product
        // acme stays acme; areEqual also accepts null on either side.
        if (!Intrinsics.areEqual(productTag, organizationTag)) {
            actualProductTag = organizationTag + "/" + productTag;
        }
        return new Edition(id, new IntSize(width, height), name, description, publishedAt, isAvailableFree,
                actualProductTag, productName, coverUrl, metadataVersion, packageVersion);
    }
}
