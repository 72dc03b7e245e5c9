/*
 * Checks that DocumentDetectionManager, when its native detector cannot load, ends in
 * DetectionState.Error(true), turns auto detection off and records why, so capture can go on
 * manually instead of stopping the flow.
 */
package me.didit.sdk.core.ml

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentDetectionFallbackTest {
    @Test
    fun withoutTheNativeDetectorCaptureFallsBackToManual() = runBlocking {
        // libdidit_tinydetect is not part of this project, so the detector runtime cannot load.
        val manager = DocumentDetectionManager()
        manager.initialize(ApplicationProvider.getApplicationContext())
        assertEquals(DetectionState.Error(true), manager.state.value)
        assertFalse(manager.isAutoDetectionEnabled)
        // The reason must be set when auto detection is off; the test checks only its opening
        // words.
        assertTrue(manager.autoDetectionFailureReason!!.startsWith("libdidit_tinydetect unavailable"))
    }
}
