package fi.selbenix.maggio.library.news

/** The view a purchase flow page opens with; the value is handed to the page as its initial context. */
enum class PurchaseFlowType(val value: String) {
    /**
     * The page receives the strings; renaming a constant leaves them unchanged.
     */
    PURCHASE_FLOW_CONTEXT_PURCHASE("purchase"),
    PURCHASE_FLOW_CONTEXT_REGISTER("register"),
    PURCHASE_FLOW_CONTEXT_SIGN_IN("sign_in"),
    PURCHASE_FLOW_CONTEXT_PAYWALL("paywall"),
}
