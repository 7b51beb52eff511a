/*
 * A page of verified records plus an optional token for the next page.
 */
package vault.bridge

data class Page(val records: List<VerifiedRecord>, val next: String?)
