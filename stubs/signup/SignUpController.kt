/*
 * Stand-in for the credential sign-up (create credential) controller: the callback its answers go to.
 */
package signup

import credentials.CredentialCallback

interface SignUpController {
    fun callback(): CredentialCallback
}
