/*
 * Row kinds in the product list, looked up by ordinal as adapter view types.
 */
package fi.selbenix.maggio.library.ui.editions.product;

public enum EditionsProductFragmentViewType {
    LATEST_EDITION,
    HEADER,
    EDITION
}
