package fi.selbenix.editions

/**
 * Lists the products found in the editions catalog.
 */
public interface EditionProductsProvider {
    /**
     * The products come through the callback, not as a return value.
     */
    public fun products(callback: Completion)

    public fun interface Completion {
        public fun invoke(products: List<EditionsProduct>)
    }
}
