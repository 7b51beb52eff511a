/*
 * Holds the result of a platform authorization: an access token, the granted scopes and a server
 * auth code. Only the scopes list is non-null. Equality and hashing both go through components(),
 * so results with equal field values are equal.
 */
package app.auth

import arrays.ArrayUtils
import java.util.Objects

class PlatformAuthorizationResult(
    accessToken: String?,
    grantedScopes: List<String>,
    serverAuthCode: String?,
) : AuthorizationOutcome() {
    val accessToken: String? = accessToken
    val grantedScopes: List<String> = grantedScopes
    val serverAuthCode: String? = serverAuthCode

    /**
     * The order is token, code, scopes, which is not the constructor order.
     */
    fun components(): List<Any?> = ArrayUtils.asList(
        accessToken,
        serverAuthCode,
        grantedScopes
    )

    override operator fun equals(other: Any?): Boolean {
        return if (other !is PlatformAuthorizationResult) {
            false
        } else if (this === other) {
            true
        } else Objects.deepEquals(this.components(), other.components())
    }

    override fun hashCode(): Int {
        return this.components().hashCode()
    }

    override fun toString(): String {
        return "PlatformAuthorizationResult(accessToken=${this.accessToken}, serverAuthCode=${this.serverAuthCode}, grantedScopes=${this.grantedScopes})"
    }
}
