/*
 * Applies an authorization reply to local state and classifies it. processResponse forwards
 * product access information and analytics attributes whenever they are present. Only when
 * attemptingLogin is non-null does it also save a non-blank token, store a non-blank display name
 * and alert settings, and derive a Result from the login flags.
 */
package fi.selbenix.editions.internal.entitlements

import android.content.SharedPreferences

import fi.selbenix.editions.internal.model.IssuesJsonAlertConfigurationStore
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import fi.selbenix.editions.internal.model.PublisherData
import fi.selbenix.editions.internal.model.PublisherDataStore

import org.json.JSONObject

internal class DistAuthorizationResponseProcessor(
    private val sharedPreferences: SharedPreferences,
    private val publisherDataStore: PublisherDataStore?,
    private val issuesJsonAlertConfigurationStore: IssuesJsonAlertConfigurationStore?,
    private val analyticsAttributesHandler: ((JSONObject) -> Unit)?
) {
    enum class Result {
        OK,
        BAD_CREDENTIALS,
        NO_AUTH_FOR_CREDENTIALS,
        DID_NOT_AUTHENTICATE
    }

    private val productAccessInformationProvider: ProductAccessInformationProvider =
        ProductAccessInformationProvider

    fun processResponse(
        response: DistAuthorizationResponse,
        attemptingLogin: Boolean? = false
    ): Result {
        response.productAccessInformation?.let {
            productAccessInformationProvider.setProductAccessInformation(it)
        }

        response.analyticsAttributes?.let {
            analyticsAttributesHandler?.invoke(it)
        }

        // The default false still enters this block, so only an explicit null skips it.
        attemptingLogin?.let { isAttemptingLogin ->
            response.token?.let {
                if (it.isNotBlank()) {
                    // The token is saved even when the result below is BAD_CREDENTIALS.
                    sharedPreferences.edit()
                        .putString("maggio-token", it)
                        .apply()
                }
            }

            response.userDisplayName?.let {
                if (it.isNotBlank()) {
                    publisherDataStore?.setPublisherData(PublisherData(it))
                }
            }

            response.alertDescription?.let {
                issuesJsonAlertConfigurationStore?.setAlertConfiguration(it)
            }

            // With login true, authenticated false gives BAD_CREDENTIALS, and authenticated
            // without authorization gives NO_AUTH_FOR_CREDENTIALS. With login true and both flags
            // true the result is OK. With login false the result is DID_NOT_AUTHENTICATE whatever
            // the flags are.
            return when {
                isAttemptingLogin && !response.authenticated -> Result.BAD_CREDENTIALS
                isAttemptingLogin && response.authenticated && !response.loginCredentialsAuthorized -> Result.NO_AUTH_FOR_CREDENTIALS
                !isAttemptingLogin -> Result.DID_NOT_AUTHENTICATE
                else -> Result.OK
            }
        }
        // Reached only when attemptingLogin is null.
        return Result.OK
    }
}
