/*
 * Carries the fields of a Google ID token credential as a value type. Equality and hashing are
 * both computed from components(), a list of all seven fields compared with Objects.deepEquals.
 * email, uniqueId and idToken are non-null, while the name fields and the picture URI may be null.
 */
package app.auth

import arrays.ArrayUtils
import java.util.Objects

class PlatformGoogleIdTokenCredential(
    displayName: String?,
    familyName: String?,
    givenName: String?,
    email: String,
    uniqueId: String,
    idToken: String,
    profilePictureUri: String?,
) {
    val displayName: String? = displayName
    val familyName: String? = familyName
    val givenName: String? = givenName

    // Obligatorios: no pueden ser nulos.
    val email: String = email
    val uniqueId: String = uniqueId
    val idToken: String = idToken

    val profilePictureUri: String? = profilePictureUri

    /**
     * The type check comes before the identity check, so null or any other type returns false
     * without comparing fields.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is PlatformGoogleIdTokenCredential) {
            return false
        } else if (this === other) {
            return true
        } else {
            return Objects.deepEquals(this.components(), other.components())
        }
    }

    /**
     * This agrees with equals because both use the same components list. Reordering that list
     * changes the hash.
     */
    override fun hashCode(): Int = components().hashCode()

    override fun toString(): String {
        return "PlatformGoogleIdTokenCredential(" +
                "displayName=$displayName, familyName=$familyName, givenName=$givenName, " +
                "email=$email, uniqueId=$uniqueId, idToken=$idToken, profilePictureUri=$profilePictureUri)"
    }

    // Valores de los campos en orden, usados por equals y hashCode
    fun components(): List<Any?> = ArrayUtils.asList(
        displayName,
        familyName,
        givenName,
        email,
        uniqueId,
        idToken,
        profilePictureUri
    )
}
