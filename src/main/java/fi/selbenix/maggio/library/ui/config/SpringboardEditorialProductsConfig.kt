/*
 * Describes a titled group of editorial products; the JSON key editorial_products becomes
 * products, a list of strings.
 */
package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName

import fi.selbenix.common.appconfig.ColorGroup

data class SpringboardEditorialProductsConfig(
    @SerializedName("title") val title: String,
    @SerializedName("title_color") val titleColor: ColorGroup,
    @SerializedName("editorial_products") val products: List<String>
)
