/*
 * Holds access descriptions keyed by product tag, each with an access flag, message, action title
 * and URL. They are parsed from JSON or passed in directly, and can be serialized back to JSON.
 * Both constructors wrap the array in ProductAccess, whose single field maps to the product_access
 * key, and then run validate. Construction therefore fails unless the array is present and every
 * entry has a non-empty tag. getDescription scans that array linearly.
 */
package fi.selbenix.editions.internal.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class ProductAccessInformation {

    public static class Description {
        @SerializedName("product_tag")
        public String productTag;
        public boolean access;
        public String message;
        @SerializedName("action_title")
        public String actionTitle;
        @SerializedName("action_url")
        public String actionUrl;
    }

    public static class ProductAccess {
        @SerializedName("product_access")
        Description[] productAccessDescriptions;
    }

    public static final String KEY_PRODUCT_ACCESS = "product_access";

    private final ProductAccess mProductAccess;

    /**
     * A new default Gson is built on each call, so parsing and serialization use the same
     * settings.
     */
    private static Gson gson() {
        return new GsonBuilder()
                .create();
    }

    public ProductAccessInformation(String jsonRepresentation) {
        // Gson returns null for empty input, and validate would then throw NullPointerException
        // while reading the array.
        mProductAccess = gson().fromJson(jsonRepresentation, ProductAccess.class);
        validate();
    }

    public ProductAccessInformation(Description[] descriptions) {
        mProductAccess = new ProductAccess();
        mProductAccess.productAccessDescriptions = descriptions;
        validate();
    }

    private void validate() {
        if (mProductAccess.productAccessDescriptions == null) {
            throw new IllegalStateException("No product access information");
        }

        // Example: a description with productTag "" fails the length check and aborts
        // construction.
        for (Description description : mProductAccess.productAccessDescriptions) {
            boolean missingProductTag = description.productTag == null ||
                    description.productTag.length() == 0;

            if (missingProductTag) {
                throw new IllegalStateException("Description is missing a product tag");
            }
        }
    }

    public String getJsonRepresentation() {
        return gson().toJson(mProductAccess);
    }

    /**
     * Returns the first description whose tag equals the argument, or null if none match; a null
     * argument throws NullPointerException because equals is called on it.
     */
    public Description getDescription(String productTag) {
        for (Description description : mProductAccess.productAccessDescriptions) {
            if (productTag.equals(description.productTag)) {
                return description;
            }
        }

        return null;
    }

}
