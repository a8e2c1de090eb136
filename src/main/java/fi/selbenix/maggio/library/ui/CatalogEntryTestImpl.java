/*
 * Holds one catalog entry's values in memory, serves them through CatalogEntry, and carries them
 * across Parcels. Each constructor parses the publish date string once through DateFormatProvider
 * and caches the resulting Date. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so the two must be changed together. Several interface methods return
 * constants instead of stored state: no download date, no organization tag, and never on disk or
 * ready for presentation.
 */
package fi.selbenix.maggio.library.ui;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import fi.selbenix.common.DateFormatProvider;
import fi.selbenix.common.IntSize;
import fi.selbenix.editions.internal.catalog.CatalogEntry;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

public class CatalogEntryTestImpl implements Parcelable, CatalogEntry {

    /**
     * Creator cannot throw checked exceptions, so the ParseException from the Parcel constructor
     * is rethrown unchecked.
     */
    public static final Creator<CatalogEntryTestImpl> CREATOR = new Creator<CatalogEntryTestImpl>() {
        @Override
        public CatalogEntryTestImpl createFromParcel(Parcel parcel) {
            try {
                return new CatalogEntryTestImpl(parcel);
            } catch (ParseException e) {
                // The parcel holds a date string this class wrote, which parsed when it was made.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public CatalogEntryTestImpl[] newArray(int size) {
            return new CatalogEntryTestImpl[size];
        }
    };

    public final Uri uri;
    public final String bundleProductIdentifier;
    public final String[] subscriptionProductIdentifiers;
    public final String purchasesDescription;
    public final String encryptionIv;
    public final String processState;
    public final String singleProductIdentifier;
    public final boolean isAvailableFree;
    /**
     * Must be in UUID text form for getUuid to succeed.
     */
    private final String mGuid;
    private final String mPublishDateString;
    private final String mProductTag;
    private final String mProduct;
    private final String mProductName;
    /**
     * Derived from mPublishDateString in both constructors and never written to the Parcel itself.
     */
    private final Date mPublishDate;
    private final String mName;
    private final String mDescription;
    private final String mCoverImageUrl;
    private final IntSize mCoverImageSize;

    /**
     * Every argument is stored as given, and the subscription array is kept by reference. The
     * publish date is parsed last, so an unparseable string throws ParseException and no object is
     * created.
     */
    public CatalogEntryTestImpl(
            Uri uri, String guid, String encryptionIv, String processState,
            String publishDateString, String productTag, String product,
            String singleProductIdentifier, String bundleProductIdentifier, String[] subscriptionProductIdentifiers,
            String purchasesDescription, String productName, String name,
            String description, String coverImageUrl, IntSize coverImageSize, boolean isAvailableFree)
            throws ParseException {
        this.uri = uri;
        mGuid = guid;
        this.encryptionIv = encryptionIv;
        this.processState = processState;
        mPublishDateString = publishDateString;
        mProductTag = productTag;
        mProduct = product;
        this.singleProductIdentifier = singleProductIdentifier;
        this.bundleProductIdentifier = bundleProductIdentifier;
        this.subscriptionProductIdentifiers = subscriptionProductIdentifiers;
        this.purchasesDescription = purchasesDescription;
        mProductName = productName;
        mName = name;
        mDescription = description;
        mCoverImageUrl = coverImageUrl;
        mCoverImageSize = coverImageSize;
        this.isAvailableFree = isAvailableFree;
        mPublishDate = DateFormatProvider.INSTANCE.parseWithTimeZone(publishDateString);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue records a type tag before the value, which lets readValue restore Uri and
        // IntSize. Parcel throws at write time if a value's type is one it cannot write.
        dest.writeValue(this.uri);
        dest.writeString(this.mGuid);
        dest.writeString(this.encryptionIv);
        dest.writeString(this.processState);
        dest.writeString(this.mPublishDateString);
        dest.writeString(this.mProductTag);
        dest.writeString(this.mProduct);
        dest.writeString(this.singleProductIdentifier);
        dest.writeString(this.bundleProductIdentifier);
        // A null array is preserved, because createStringArray on the reading side returns null
        // for it.
        dest.writeStringArray(this.subscriptionProductIdentifiers);
        dest.writeString(this.purchasesDescription);
        dest.writeString(this.mProductName);
        dest.writeString(this.mName);
        dest.writeString(this.mDescription);
        dest.writeString(this.mCoverImageUrl);
        dest.writeValue(this.mCoverImageSize);
        // The boolean is stored as the byte 1 or 0 and read back as true for any nonzero byte.
        dest.writeByte(this.isAvailableFree ? (byte) 1 : (byte) 0);
    }

    /**
     * The read order must match writeToParcel field for field; a single mismatch shifts every
     * later value into the wrong field.
     */
    public CatalogEntryTestImpl(Parcel in) throws ParseException {
        this.uri = (Uri) in.readValue(Uri.class.getClassLoader());
        this.mGuid = in.readString();
        this.encryptionIv = in.readString();
        this.processState = in.readString();
        this.mPublishDateString = in.readString();
        this.mProductTag = in.readString();
        this.mProduct = in.readString();
        this.singleProductIdentifier = in.readString();
        this.bundleProductIdentifier = in.readString();
        this.subscriptionProductIdentifiers = in.createStringArray();
        this.purchasesDescription = in.readString();
        this.mProductName = in.readString();
        this.mName = in.readString();
        this.mDescription = in.readString();
        this.mCoverImageUrl = in.readString();
        this.mCoverImageSize = (IntSize) in.readValue(IntSize.class.getClassLoader());
        this.isAvailableFree = (in.readByte() != 0);
        // The Date is rebuilt from the string here, so it can throw just as the main constructor
        // can.
        mPublishDate = DateFormatProvider.INSTANCE.parseWithTimeZone(mPublishDateString);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getBundleProductIdentifier() {
        return bundleProductIdentifier;
    }

    @Override
    public boolean getContainsIapProducts() {
        // True when any of the three identifiers is non-null. An empty subscription array still
        // counts: with the single and bundle identifiers null and an empty array, the result is
        // true.
        return singleProductIdentifier != null || bundleProductIdentifier != null || subscriptionProductIdentifiers != null;
    }

    @Override
    public IntSize getCoverImageSize() {
        return mCoverImageSize;
    }

    @Override
    public String getCoverImageUrl() {
        return mCoverImageUrl;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    /**
     * Always null; no download date is stored.
     */
    @Override
    public Date getDownloadDate() {
        return null;
    }

    @Override
    public String getGuid() {
        return mGuid;
    }

    @Override
    public String getName() {
        return mName;
    }

    /**
     * Always null; no organization tag is stored.
     */
    @Override
    public String getOrganizationTag() {
        return null;
    }

    @Override
    public String getProduct() {
        return mProduct;
    }

    @Override
    public String getProductName() {
        return mProductName;
    }

    @Override
    public String getProductTag() {
        return mProductTag;
    }

    @Override
    public Date getPublishDate() {
        return mPublishDate;
    }

    @Override
    public String getPublishDateString() {
        return mPublishDateString;
    }

    @Override
    public String getPurchasesDescription() {
        return purchasesDescription;
    }

    @Override
    public String getSingleProductIdentifier() {
        return singleProductIdentifier;
    }

    @Override
    public String[] getSubscriptionProductIdentifiers() {
        return subscriptionProductIdentifiers;
    }

    @Override
    public UUID getUuid() {
        // Parsed anew on every call. UUID.fromString throws IllegalArgumentException for a guid
        // that is not in UUID form.
        return UUID.fromString(mGuid);
    }

    @Override
    public boolean isAvailableFree() {
        return isAvailableFree;
    }

    /**
     * Constant false regardless of the stored fields.
     */
    @Override
    public boolean isOnDisk() {
        return false;
    }

    @Override
    public boolean isReadyToBePreparedForPresentation() {
        return false;
    }

    @Override
    public String toString() {
        // Shows the raw publish date string rather than the parsed Date, and prints the array's
        // elements through Arrays.toString.
        return "CatalogEntryTestImpl{"
                + "uri=" + uri
                + ", guid='" + mGuid + '\''
                + ", encryptionIv='" + encryptionIv + '\''
                + ", processState='" + processState + '\''
                + ", publishDate='" + mPublishDateString + '\''
                + ", productTag='" + mProductTag + '\''
                + ", singleProductIdentifier='" + singleProductIdentifier + '\''
                + ", bundleProductIdentifier='" + bundleProductIdentifier + '\''
                + ", subscriptionProductIdentifiers=" + Arrays.toString(subscriptionProductIdentifiers)
                + ", purchasesDescription='" + purchasesDescription + '\''
                + ", productName='" + mProductName + '\''
                + ", name='" + mName + '\''
                + ", description='" + mDescription + '\''
                + ", coverImageUrl='" + mCoverImageUrl + '\''
                + ", coverImageSize=" + mCoverImageSize
                + '}';
    }
}
