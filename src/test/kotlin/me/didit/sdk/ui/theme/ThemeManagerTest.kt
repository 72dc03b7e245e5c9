/*
 * Checks how ThemeManager's shared look reacts to the device scheme and to a white-label brand:
 * its dark flags, its brand colours, its logo and the app name reported by getFlowAppName.
 * ThemeManager's state carries from one call to the next, so each test builds on the calls before
 * it and the teardown puts it back.
 */
package me.didit.sdk.ui.theme

import me.didit.sdk.models.session.WhiteLabelConfig
import me.didit.sdk.models.session.WhiteLabelCustomizationRaw
import me.didit.sdk.ui.flow.getFlowAppName
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ThemeManagerTest {
    @After
    fun reset() {
        // Without this teardown, a brand or dark setting left by one test would carry into the
        // next.
        ThemeManager.reset()
        ThemeManager.followDevice(false)
    }

    @Test
    fun defaultThemeFollowsTheDeviceScheme() {
        // This holds only while the device is not followed, which the teardown restores.
        assertFalse(ThemeManager.isDark)
        ThemeManager.followDevice(true)
        assertTrue(ThemeManager.isDark)
        assertTrue(ThemeManager.isDiditDark)
        assertEquals("Didit", getFlowAppName())
    }

    @Test
    fun whiteLabelBrandColoursReplaceTheDefaults() {
        val brand = WhiteLabelConfig.from(
            WhiteLabelCustomizationRaw(
                colorBackground = "#FFF8E1", colorButton1 = "#6A1B9A", colorButtonText1 = "#FFFFFF",
                appPublicName = "Acme Bank", appName = "acme", logoRectangular = "light.png",
                logoRectangularDark = "dark.png", appearance = "match_device",
            )
        )!!
        ThemeManager.applyWhiteLabel(brand)
        assertTrue(ThemeManager.isBranded)
        // Shifting the colour's value right by 32 leaves its ARGB int, so "#6A1B9A" at full alpha
        // reads as 0xFF6A1B9A.
        assertEquals(0xFF6A1B9A.toInt(), ThemeManager.button1.value.shr(32).toInt())
        assertEquals("Acme Bank", getFlowAppName())
        assertEquals("light.png", ThemeManager.displayLogoUrl)
        // a brand that follows a dark device takes its dark look, and the dark logo
        ThemeManager.followDevice(true)
        assertTrue(ThemeManager.isDarkLook)
        assertTrue(ThemeManager.isDark)
        assertEquals("dark.png", ThemeManager.displayLogoUrl)
        // brand without colours keeps Didit's palette but its name
        ThemeManager.applyWhiteLabel(WhiteLabelConfig.from(WhiteLabelCustomizationRaw(appName = "Plain"))!!)
        assertFalse(ThemeManager.isBranded)
        assertEquals("Plain", getFlowAppName())
    }
}
