/*
 * Never holds a token: hasToken is false and each request completes immediately with null,
 * whatever its reason or trigger.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.shared.TokenProvider

internal class BooksTokenProvider : TokenProvider {
    override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) {
        completion.invoke(null)
    }

    override val hasToken: Boolean
        get() = false
}
