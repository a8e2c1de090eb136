/*
 * Holds paywall settings read by Gson from the display_config, meter and iap_products JSON keys,
 * and only the product list is declared nullable.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

import fi.selbenix.editions.internal.model.IapProducts
import fi.selbenix.maggio.library.paywall.NewsPaywallMeterConfig

data class PaywallConfiguration(
    @SerializedName("display_config")
    val paywallDisplayConfiguration: PaywallDisplayConfiguration,
    @SerializedName("meter")
    val newsPaywallMeterConfig: NewsPaywallMeterConfig,
    @SerializedName("iap_products")
    val iapProducts: IapProducts?
)
