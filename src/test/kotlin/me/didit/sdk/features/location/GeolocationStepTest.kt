/*
 * Drives the geolocation step through its UI under Robolectric against TestBackend. One test
 * grants location permission and simulates a GPS reading; the other answers the permission request
 * as denied. Each builds a session with the GEOLOCATION and AML features, opens it through
 * FlowDriver, and checks both the screens shown and the positions the backend stored.
 */
package me.didit.sdk.features.location

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import me.didit.sdk.FlowDriver
import me.didit.sdk.TestBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GeolocationStepTest {
    private val backend = TestBackend.stub

    @get:Rule val rule = createEmptyComposeRule()
    private val flow = FlowDriver(rule)

    @After
    fun finish() = flow.finish()

    @Test
    fun theDevicePositionIsSentAndTheFlowMovesOn() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Permissions are granted before the flow opens, so the step does not have to ask for
        // them. The GPS provider is also enabled, because the simulated reading below is delivered
        // through that provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val token = backend.addSession(listOf("GEOLOCATION", "AML"))
        flow.open(token)
        flow.click("Continue")
        flow.shows("Confirm your location")
        flow.click("Share my location")
        // Both timestamps are set to now, so the reading is as recent as the moment it is built.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 40.4168
            longitude = -3.7038
            accuracy = 12f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // The reading is simulated again on each poll until the backend holds a position.
        // Listening may start some time after the click, and a single early simulation could
        // arrive before anything listens.
        flow.until {
            manager.simulateLocation(fix)
            backend.session(token)!!.positions.isNotEmpty()
        }
        flow.shows("You're verified")
        // single() also checks that exactly one position was sent. Accuracy is stored under
        // accuracy_m, so 12f comes back as 12.0.
        val sent = backend.session(token)!!.positions.single()
        assertEquals(40.4168, sent.get("latitude").asDouble, 1e-6)
        assertEquals(12.0, sent.get("accuracy_m").asDouble, 1e-6)
    }

    @Test
    fun aRefusedPermissionOffersTheSettingsAndSendsNoPosition() {
        val token = backend.addSession(listOf("GEOLOCATION", "AML"))
        flow.open(token)
        flow.click("Continue")
        flow.click("Share my location")
        // No permission is granted here, so the click makes the activity ask for one. The poll
        // waits until the shadow activity has recorded that request before answering it.
        flow.until { flow.scenario!!.let { sc -> var asked = false; sc.onActivity { asked = shadowOf(it).lastRequestedPermission != null }; asked } }
        flow.scenario!!.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            // Every requested permission is answered PERMISSION_DENIED, and the array is sized
            // from the request so both arrays have the same length.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        flow.shows("Open settings")
        flow.click("Open settings")
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Open settings must launch the app-details settings screen, and no position may have
        // reached the backend.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertEquals(emptyList<Any>(), backend.session(token)!!.positions)
    }
}
