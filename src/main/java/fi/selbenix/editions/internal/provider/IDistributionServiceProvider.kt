package fi.selbenix.editions.internal.provider

import fi.selbenix.editions.internal.io.DistributionServiceHelper

/**
 * Creates the helpers that talk to the distribution service.
 */
interface IDistributionServiceProvider {
    /** A service for the content endpoints (issues, authentication), with the stored issues etag. */
    fun newContentService(): DistributionServiceHelper

    /** A service for the public endpoint, authorized with the user's token when there is one. */
    fun newPublicService(issuesEtag: String?): DistributionServiceHelper
}
