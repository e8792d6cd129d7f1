/*
 * Checks DeviceUtils.isTablet against Robolectric device configurations: a 600dp smallest-width
 * screen counts as a tablet and a 360dp normal phone screen does not, with each @Config's
 * qualifiers setting what the application context reports.
 */
package chat.hoppr.android.utils

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DeviceUtilsTest {
    @Test @Config(qualifiers = "sw600dp-w600dp-h960dp-mdpi")
    fun wideConfigurationIsATablet() {
        assertTrue(DeviceUtils.isTablet(ApplicationProvider.getApplicationContext()))
    }

    @Test @Config(qualifiers = "w360dp-h640dp-normal-xhdpi")
    fun phoneIsNotATablet() {
        assertFalse(DeviceUtils.isTablet(ApplicationProvider.getApplicationContext()))
    }
}
