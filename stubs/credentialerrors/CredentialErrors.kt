/*
 * Stand-ins for the credential manager's errors: a failed credential request and a failed clearing
 * of the credential state.
 */
package credentialerrors

open class CredentialError(message: String?) : Exception(message)

class CredentialStateError(message: String?) : Exception(message)
