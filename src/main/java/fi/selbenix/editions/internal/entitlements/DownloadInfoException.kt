package fi.selbenix.editions.internal.entitlements

/**
 * Exceptions for downloads.
 */
internal sealed class DownloadInfoException : Exception() {

    /**
     * Something went wrong with user credentials, they could be invalid.
     */
    internal object InvalidEntitlements : DownloadInfoException()

    /**
     * No entitlement for the requested download
     */
    internal object NoEntitlements : DownloadInfoException()

    /**
     * Entitlements have expired and cannot be used for downloads.
     */
    internal object EntitlementsExpired : DownloadInfoException()

    /**
     * Something went wrong in the network.
     */
    internal object Network : DownloadInfoException()

    /**
     * Something unknown happened.
     */
    internal object Unknown : DownloadInfoException()

}
