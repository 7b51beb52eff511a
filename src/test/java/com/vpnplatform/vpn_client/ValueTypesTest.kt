package com.vpnplatform.vpn_client

import app.auth.PlatformAuthorizationResult
import app.auth.PlatformGoogleIdTokenCredential
import app.identity.enumEntriesImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class ValueTypesTest {
    private fun credential(givenName: String? = "Ana", idToken: String = "t1", picture: String? = null) =
        PlatformGoogleIdTokenCredential("Ana Ruiz", "Ruiz", givenName, "ana@example.org", "u1", idToken, picture)

    @Test
    fun credentialsCompareByTheirComponents() {
        assertEquals(credential(), credential())
        assertEquals(credential().hashCode(), credential().hashCode())
        assertNotEquals(credential(), credential(idToken = "t2"))
        assertNotEquals(credential(), credential(givenName = null))
        assertNotEquals(credential(), credential(picture = "content://p"))
    }

    @Test
    fun authorizationResultsCompareByTheirComponents() {
        val result = PlatformAuthorizationResult("a1", listOf("email", "profile"), "c1")
        assertEquals(result, PlatformAuthorizationResult("a1", arrayListOf("email", "profile"), "c1"))
        assertEquals(result.hashCode(), PlatformAuthorizationResult("a1", arrayListOf("email", "profile"), "c1").hashCode())
        assertNotEquals(result, PlatformAuthorizationResult("a1", listOf("email"), "c1"))
        assertNotEquals(result, PlatformAuthorizationResult(null, listOf("email", "profile"), "c1"))
        assertNotEquals(result, PlatformAuthorizationResult("a1", listOf("email", "profile"), "c2"))
    }

    private enum class Mode { OFF, ON, AUTO }

    @Test
    fun enumEntriesListTheGivenConstantsInOrder() {
        val entries = enumEntriesImpl(Mode.values())
        assertEquals(listOf(Mode.OFF, Mode.ON, Mode.AUTO), entries)
        assertEquals(Mode.AUTO, entries[2])
        assertEquals(1, entries.indexOf(Mode.ON))
    }
}
