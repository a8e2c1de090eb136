/*
 * Read-only view of one catalog issue: its two identifiers (guid and uuid), product and
 * organization tags, publish and download dates, cover, purchase options and free access, and
 * whether it is on disk and ready to be prepared for reading.
 */
package fi.selbenix.editions.internal.catalog;

import fi.selbenix.common.IntSize;

import java.util.Date;
import java.util.UUID;

/**
 * An issue as listed in the catalog, with its purchase options and its state on the device.
 */
public interface CatalogEntry {

    String getBundleProductIdentifier();

    boolean getContainsIapProducts();

    IntSize getCoverImageSize();

    String getCoverImageUrl();

    String getDescription();

    Date getDownloadDate();

    String getGuid();

    String getName();

    String getOrganizationTag();

    String getProduct();

    String getProductName();

    String getProductTag();

    Date getPublishDate();

    String getPublishDateString();

    String getPurchasesDescription();

    String getSingleProductIdentifier();

    String[] getSubscriptionProductIdentifiers();

    UUID getUuid();

    boolean isAvailableFree();

    boolean isOnDisk();

    boolean isReadyToBePreparedForPresentation();
}
