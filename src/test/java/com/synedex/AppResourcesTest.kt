/*
 * Starts the app under the project's runner and checks that its package name, app name string and
 * background colour resource resolve to the expected values.
 */
package com.synedex

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class AppResourcesTest {
    @Test
    fun theAppsManifestAndResourceTableAreFound() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("com.synedex.app", app.packageName)
        assertEquals("Synedex", app.getString(R.string.app_name))
        assertEquals(0xFF101418.toInt(), app.getColor(R.color.oxe_background))
    }
}
