/*
 * Adapts a RemoteIssue to the CatalogEntry interface, answering most queries straight from the
 * remote data. Three values are held locally and can change after construction through setters:
 * whether the issue is on disk, whether it is ready to be prepared for presentation, and its
 * download date. The publish date is parsed once when the object is built. The companion object
 * holds string key constants.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.common.DateFormatProvider
import fi.selbenix.common.IntSize
import fi.selbenix.editions.internal.model.RemoteIssue
import java.util.Date
import java.util.UUID

class MaggioIssue(
    private val remoteIssue: RemoteIssue,
    private var onDisk: Boolean,
    private var readyToBePreparedForPresentation: Boolean,
    private var downloadDate: Date?,
) : CatalogEntry {

    /**
     * Parsed once from publishedAt. When parsing returns null, the current time at construction is
     * used instead, so this date can disagree with getPublishDateString.
     */
    private val _publishDate = DateFormatProvider.INSTANCE.parseWithTimeZone(remoteIssue.publishedAt) ?: Date()

    /**
     * Null when there are no IAP products or no subscription list. An empty list gives an empty
     * array, not null, and order follows the remote list.
     */
    override fun getSubscriptionProductIdentifiers(): Array<String>? {
        return remoteIssue.iapProducts
            ?.subscriptionProducts
            ?.map { it.identifier }
            ?.toTypedArray()
    }

    override fun getBundleProductIdentifier(): String? {
        return remoteIssue.iapProducts?.bundleProduct
    }

    /**
     * True when any of the single, bundle or subscription identifiers is non-null. Because an
     * empty subscription list still yields a non-null array, such an issue counts as containing
     * IAP products.
     */
    override fun getContainsIapProducts(): Boolean {
        return singleProductIdentifier != null ||
                bundleProductIdentifier != null ||
                subscriptionProductIdentifiers != null
    }

    override fun getCoverImageSize(): IntSize? {
        return remoteIssue.coverImageSize
    }

    override fun getCoverImageUrl(): String? {
        return remoteIssue.coverImageUrl
    }

    override fun getDescription(): String? {
        return remoteIssue.description
    }

    override fun getDownloadDate(): Date? {
        return downloadDate
    }

    override fun getGuid(): String {
        return remoteIssue.guid
    }

    fun getMetadataVersion(): Int {
        return remoteIssue.metadataVersion
    }

    override fun getName(): String {
        return remoteIssue.name
    }

    override fun getOrganizationTag(): String? {
        return remoteIssue.organizationTag
    }

    fun getPackageVersion(): Int {
        return remoteIssue.packageVersion
    }

    override fun getProduct(): String? {
        return remoteIssue.product
    }

    override fun getProductName(): String {
        return remoteIssue.productName
    }

    override fun getProductTag(): String {
        return remoteIssue.productTag
    }

    override fun getPublishDate(): Date {
        return _publishDate
    }

    /**
     * Raw unparsed string from the remote issue, returned even when parsing for getPublishDate
     * fell back to the construction time.
     */
    override fun getPublishDateString(): String {
        return remoteIssue.publishedAt
    }

    override fun getPurchasesDescription(): String? {
        return remoteIssue.iapProducts?.purchasesDescription
    }

    override fun getSingleProductIdentifier(): String? {
        return remoteIssue.iapProducts?.singleProductIdentifier
    }

    override fun getUuid(): UUID {
        return remoteIssue.uuid
    }

    fun getVariant(): RemoteIssue.Variant {
        return remoteIssue.variant
    }

    override fun isAvailableFree(): Boolean {
        return remoteIssue.isAvailableFree
    }

    override fun isOnDisk(): Boolean {
        return onDisk
    }

    override fun isReadyToBePreparedForPresentation(): Boolean {
        return readyToBePreparedForPresentation
    }

    /**
     * Only updates the locally held value; remoteIssue is not touched.
     */
    fun setDownloadDate(downloadDate: Date?) {
        this.downloadDate = downloadDate
    }

    fun setOnDisk(onDisk: Boolean) {
        this.onDisk = onDisk
    }

    fun setReadyToBePreparedForPresentation(readyToBePreparedForPresentation: Boolean) {
        this.readyToBePreparedForPresentation = readyToBePreparedForPresentation
    }

    companion object {
        const val GUID = "guid"
        const val PRODUCT_TAG = "product_tag"
        const val NAME = "name"
        const val DESCRIPTION = "description"
        const val IS_AVAILABLE_FREE = "is_available_free"
        const val PRODUCT_NAME = "product_name"
        const val PRODUCT = "product"
        const val ORGANIZATION_TAG = "organization_tag"
        const val COVER_IMAGE_URL = "cover_image_url"
        const val COVER_IMAGE_SIZE = "cover_image_size"
        const val SINGLE_PRODUCT_ID = "single_product_id"
        const val SUBSCRIPTION_PRODUCT_IDS = "subscription_product_ids"
        /**
         * Unlike SINGLE_PRODUCT_ID, this key's value has no id suffix.
         */
        const val BUNDLE_PRODUCT_ID = "bundle_product"
        const val PURCHASES_DESCRIPTION = "purchases_description"
    }
}
