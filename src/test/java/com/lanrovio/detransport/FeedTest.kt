/*
 * Tests drive a launched MainActivity against a live transit feed reached over the view model's
 * socket, and wait on the main looper with runUntil because socket data arrives asynchronously.
 * They cover vehicle markers and the counter, picking and unpicking a route, the all-transport
 * switch, rebuilding after a reconnect, and load:stops messages. Each test gets its own activity
 * from the field initializers, and close tears it down. Route picks are kept in Helper.busList,
 * outside the activity, so tests check that unpicking and destroy clear them.
 */
package com.lanrovio.detransport

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import com.lanrovio.detransport.ext.Helper
import com.lanrovio.detransport.main.MainActivity
import com.lanrovio.detransport.main.MainViewModel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 2, 3, 4, 5 and 9 against the running transit-feed stand-in (stubs/transit-feed). */
@RunWith(RobolectricTestRunner::class)
class FeedTest {
    /**
     * Runs in the field initializer, so JUnit's new instance for each test method launches a fresh
     * activity, already resumed by launchApp.
     */
    private val controller = launchApp()
    private val activity: MainActivity = controller.get()
    /**
     * The !! makes the test fail at construction if the binding has no view model.
     */
    private val viewModel: MainViewModel = activity.binding.viewModel!!
    private val panel = activity.binding.layoutSecond
    /**
     * Marker ids are vehicle ids as strings, and these five make up the feed's full fleet.
     */
    private val allVehicles = setOf("3001", "3002", "8401", "3501", "3502")
    /**
     * Stop marker ids of route 3, which pickRoute3 expects next to vehicles 3001 and 3002 only.
     */
    private val route3Stops = setOf("101", "102", "103", "104")

    /**
     * Vehicle and stop markers share one overlay list, so this set mixes both kinds of id.
     */
    private fun markers() = activity.binding.map.overlays.filterIsInstance<Marker>().map { it.id }.toSet()
    private fun tracks() = activity.binding.map.overlays.filterIsInstance<Polyline>()
    /**
     * Fails with a null error if route 3 is in neither the bus list nor the trolleybus list.
     */
    private fun route3Row() = activity.routeRow("3")!!

    private fun pickRoute3() {
        route3Row().performClick()
        // Once route 3 is picked, vehicles 3401, 3501 and 3502 must be gone and exactly one track
        // must remain, with id "3". This can take up to runUntil's 10 seconds, and the tests that
        // call this rely on that state.
        assertTrue(runUntil { tracks().map { it.id } == listOf("3") && markers() == route3Stops + setOf("3001", "3002") })
    }

    @After
    fun close() {
        // Checks isDestroyed because stopDisconnectsAndDestroyClearsPicks has already destroyed
        // the activity, and the controller must not be driven through destroy twice.
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }

    @Test
    fun vehiclesAreDrawnAndCounted() {
        assertTrue(runUntil { markers() == allVehicles })
        // The counter shows how many vehicles there are, so five vehicles give "5".
        assertEquals("5", panel.counter.text.toString())
        // A message that fails to parse leaves vehicles and counter as they were
        viewModel.socket.listeners("load:coords").forEach { it.call("not a vehicle list") }
        // Runs anything the listener posted, so its effect would reach the LiveData before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(5, viewModel.transport.value!!.size)
        assertEquals("5", panel.counter.text.toString())
    }

    @Test
    fun pickingRouteDrawsItsTrackAndStopsAndPickingAgainRemovesThem() {
        pickRoute3()
        val track = tracks().single()
        // The outline colour is the Helper.colors entry at index 3, the number of the picked
        // route.
        assertEquals(Color.parseColor(Helper.colors[3]), track.outlinePaint.color)
        // The first and last points are equal, so the track is drawn as a closed loop.
        assertEquals(track.actualPoints.first(), track.actualPoints.last())
        // The cast fails if picking leaves the row with any background other than a ColorDrawable.
        assertEquals(Color.parseColor("#2a6775"), (route3Row().background as ColorDrawable).color)
        // Picking a route turns off all-transport in both the view model and the checkbox.
        assertFalse(viewModel.isShowAllTransport.value!!)
        assertFalse(panel.allTransport.isChecked)

        route3Row().performClick()
        // With no route picked and all-transport off, no markers are drawn at all, vehicles
        // included.
        assertTrue(runUntil { tracks().isEmpty() && markers().isEmpty() })
        assertFalse(Helper.busList.any { it.selected })
    }

    @Test
    fun allTransportClearsPicksAndStaysCheckedUntilRouteIsPicked() {
        pickRoute3()
        panel.allTransport.performClick()
        assertTrue(panel.allTransport.isChecked)
        // The checkbox is disabled while checked, so a tap cannot uncheck it; only picking a route
        // does that.
        assertFalse(panel.allTransport.isEnabled)
        assertFalse(Helper.busList.any { it.selected })
        // The picks are cleared during the click itself, with no waiting, before the feed answers.
        assertTrue(viewModel.polylines.value!!.isEmpty() && viewModel.stopMarkers.value!!.isEmpty())
        assertTrue(runUntil { tracks().isEmpty() && markers() == allVehicles })
        // Asserted again after the async updates, to show they do not uncheck it.
        assertTrue(panel.allTransport.isChecked)

        pickRoute3()
        assertFalse(panel.allTransport.isChecked)
        assertTrue(panel.allTransport.isEnabled)
    }

    @Test
    fun reconnectRebuildsTracksAndStopsOfPickedRoutes() {
        pickRoute3()
        // Keeps these objects so the reconnect can be shown to build new ones instead of reusing
        // them.
        val track = viewModel.polylines.value!!.single()
        val stop = viewModel.stopMarkers.value!!.first()
        controller.pause().stop()
        assertTrue(runUntil { !viewModel.socket.connected() })
        // The pick survives the disconnect, and the reconnect redraws from it.
        assertTrue(Helper.busList.single { it.id == "3" }.selected)
        controller.start().resume()
        assertTrue(runUntil {
            // !== requires a new polyline. The size check is needed because the set comparison
            // would miss duplicate stops, for example eight markers for four ids.
            viewModel.polylines.value!!.singleOrNull()?.let { it !== track && it.route == 3 } == true &&
                viewModel.stopMarkers.value!!.map { "${it.id}" }.toSet() == route3Stops &&
                viewModel.stopMarkers.value!!.size == 4 && viewModel.stopMarkers.value!![0] !== stop
        })
    }

    @Test
    fun stopsNamedInLoadStopsAreLookedUpAmongAllStops() {
        // Waits for the first vehicle load, so the socket is live and has load:stops listeners;
        // otherwise forEach would call nothing.
        assertTrue(runUntil { markers() == allVehicles })
        // An id missing from all stops is skipped; the stops after it are kept
        viewModel.socket.listeners("load:stops").forEach { it.call(JSONObject("""{"route": 3, "stops": [101, 999, 102]}""")) }
        shadowOf(Looper.getMainLooper()).idle()
        // Stop 999 is missing and is dropped, but 102 after it is still kept, in message order.
        assertEquals(listOf(101, 102), viewModel.stopMarkers.value!!.map { it.id })
        // routeId comes from the message's "route" field.
        assertEquals(3, viewModel.stopMarkers.value!![0].routeId)
    }

    @Test
    fun stopDisconnectsAndDestroyClearsPicks() {
        pickRoute3()
        controller.pause().stop()
        assertTrue(runUntil { !viewModel.socket.connected() })
        controller.destroy()
        // Destroy clears the picks that the stop left in place.
        assertFalse(Helper.busList.any { it.selected })
    }
}
