/*
 * Stand-ins for the credential manager's callback (told the result or the error of a request) and
 * its result type.
 */
package credentials

interface CredentialCallback {
    fun onResult(result: CredentialResult)
    fun onError(error: Any?)
}

interface CredentialResult
