/*
 * Checks that a build without the official signing certificate refuses every activation code and
 * stays at the demo limits. It also checks that a fresh LicenseManager over the same app finds no
 * stored code and reuses the device ID.
 */
package com.synedex.license

import com.synedex.AppTestRunner
import com.synedex.OxeApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class LicenseManagerTest {
    @Test
    fun everyCodeIsRefusedOnABuildWithoutTheOfficialCertificate() {
        val app = RuntimeEnvironment.getApplication() as OxeApplication
        assertFalse(LicenseManager.signedOfficially(app))
        // Blank input and a well-formed code get different refusals, and only the second reports a
        // modified copy.
        assertEquals("cole o codigo de ativacao", app.license.activate("  "))
        assertEquals("esta copia do app foi modificada: baixe o app oficial em https://downloads.example",
            app.license.activate("ABCD-EFGH-1234"))
        assertFalse(app.license.activated.value)
        assertEquals(FeatureLimits.DEMO, Edition.limits)
        // The next start reads no stored code and keeps the same device ID.
        val next = LicenseManager(app)
        assertFalse(next.activated.value)
        assertEquals(app.license.deviceId, next.deviceId)
    }
}
