/*
 * Stand-in for the credential sign-in controller: the callback its answers go to.
 */
package signin

import credentials.CredentialCallback

interface SignInController {
    fun callback(): CredentialCallback
}
