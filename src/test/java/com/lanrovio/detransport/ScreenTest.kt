/*
 * Tests what a freshly launched screen shows and how it reacts: the map's starting position and
 * route lists, the vehicle icons at each zoom, the sliding panel, location permission and provider
 * changes, and the notice driven by remote config. Each test launches its own activity with
 * launchApp and destroys it at the end. Native graphics mode gives real pixels, which lets the
 * icon test compare colours.
 */
package com.lanrovio.detransport

import android.Manifest
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanrovio.detransport.binding.BindingAdapter
import com.lanrovio.detransport.ext.Helper
import com.lanrovio.detransport.ext.dp
import com.lanrovio.detransport.main.GoodbyeDialog
import com.lanrovio.detransport.models.ResponseTransport
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics gives decoded bitmaps and drawn icons real pixel data, which the colour checks
 * below read.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startOpensMapOnCityWithRouteLists() {
        val controller = launchApp()
        val activity = controller.get()
        // App.instance must be the very Application object that Robolectric created.
        assertSame(app, App.instance)
        val map = activity.binding.map
        assertEquals(49.5263, map.mapCenter.latitude, 1e-3)
        assertEquals(25.6048, map.mapCenter.longitude, 1e-3)
        // Start zoom is 13.5, and the centre must match within 0.001 degrees.
        assertEquals(13.5, map.zoomLevelDouble, 1e-9)
        assertTrue(map.overlays.contains(activity.locationOverlay))
        // Every row is a TextView, so childCount also shows that all rows were laid out, in list
        // order.
        fun names(list: RecyclerView) = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
        assertEquals(Helper.busList.map { it.name }, names(activity.binding.layoutSecond.recyclerBus))
        assertEquals(Helper.trolleyList.map { it.name }, names(activity.binding.layoutSecond.recyclerTrolley))
        controller.pause().stop().destroy()
    }

    @Test
    fun vehicleIconFollowsRampAndTypeAndTurnsByCourseInEveryZoomBand() {
        val controller = launchApp()
        val map = controller.get().binding.map
        // Samples the pixel at the middle of the width and one sixth down the height. The three
        // icons differ there, and the markers' icons are sampled at the same spot.
        fun color(id: Int) = BitmapFactory.decodeResource(app.resources, id).let { it.getPixel(it.width / 2, it.height / 6) }
        // Expected icons: type 2 with ramp 1 gives new_bus_icon, type 1 gives bus_icon, and type 2
        // with no ramp gives trolleybus_icon.
        val vehicles = arrayListOf(
            ResponseTransport(vehicleId = 1, ramp = 1, vehiclestypeId = 2, routeName = "20a", course = 90f),
            ResponseTransport(vehicleId = 2, vehiclestypeId = 1, routeName = "5"),
            ResponseTransport(vehicleId = 3, vehiclestypeId = 2, routeName = "11")
        )
        // Each zoom falls in a different band, and the icon width in dp grows from 36 to 54 across
        // them.
        for ((zoom, size) in listOf(13.5 to 36, 14.2 to 44, 15.0 to 48, 16.5 to 54)) {
            map.controller.setZoom(zoom)
            // Calls drawMap directly, with no feed, and with no tracks or stops, so only vehicle
            // markers appear.
            BindingAdapter.drawMap(map, vehicles, emptyList(), emptyList())
            val icons = map.overlays.filterIsInstance<Marker>().associate { it.id to (it.icon as BitmapDrawable).bitmap }
            assertEquals(setOf("1", "2", "3"), icons.keys)
            // Compared with Context.dp, which truncates the pixel value to a whole number.
            assertTrue(icons.values.all { it.width == app.dp(size) })
            val pixels = icons.mapValues { (_, icon) -> icon.getPixel(icon.width / 2, icon.height / 6) }
            assertEquals(mapOf("1" to color(R.drawable.new_bus_icon), "2" to color(R.drawable.bus_icon),
                "3" to color(R.drawable.trolleybus_icon)), pixels)
        }
        // A course of 90 ends up as a marker rotation of 270.
        assertEquals(270f, map.overlays.filterIsInstance<Marker>().single { it.id == "1" }.rotation)
        controller.pause().stop().destroy()
    }

    @Test
    fun arrowAndFadedAreaMoveThePanel() {
        val controller = launchApp()
        val binding = controller.get().binding
        val panel = binding.slidingLayout
        // Gives 100 steps of 20 ms, 2 seconds of looper time, and calls computeScroll at each
        // step, because nothing else drives the panel's slide animation here.
        fun settle(state: PanelState) {
            repeat(100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                panel.computeScroll()
            }
            assertEquals(state, panel.panelState)
        }
        // Gives the resource id that the arrow's current drawable was created from.
        fun arrow() = shadowOf(binding.layoutSecond.arrow.drawable).createdFromResId
        assertEquals(PanelState.COLLAPSED, panel.panelState)
        binding.layoutSecond.arrow.performClick()
        settle(PanelState.EXPANDED)
        assertEquals(R.drawable.arrow_down, arrow())
        binding.layoutSecond.arrow.performClick()
        settle(PanelState.COLLAPSED)
        assertEquals(R.drawable.arrow_up, arrow())

        binding.layoutSecond.arrow.performClick()
        settle(PanelState.EXPANDED)
        val time = SystemClock.uptimeMillis()
        // A quick tap near the top-left corner while the panel is expanded lands on the faded area
        // above it.
        panel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        panel.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        settle(PanelState.COLLAPSED)
        controller.pause().stop().destroy()
    }

    @Test
    fun asksForLocationAndFollowsProviderChanges() {
        var controller = launchApp()
        // Without the permission, the first launch asks for fine location alone.
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(controller.get()).lastRequestedPermission.requestedPermissions)
        controller.pause().stop().destroy()

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        controller = launchApp()
        val activity = controller.get()
        // Once the permission is granted, the second launch asks for nothing.
        assertNull(shadowOf(activity).lastRequestedPermission)
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        for (enabled in listOf(true, false)) {
            locationManager.setLocationEnabled(enabled)
            // The activity learns of the change only through this broadcast. It runs for true and
            // then false, so the overlay has to follow the change both ways.
            app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(enabled, activity.locationOverlay.isMyLocationEnabled)
        }
        controller.pause().stop().destroy()
    }

    @Test
    fun noticeShowsWhenRemoteConfigPublishesProblem() {
        val published = File.createTempFile("remote-config", ".json")
        // The old setting is kept so that it can be put back in the finally block.
        val setting = System.getProperty("remoteconfig.file")
        System.setProperty("remoteconfig.file", published.path)
        try {
            // FirebaseRemoteConfig here reads the JSON in the file named by remoteconfig.file. It
            // stores every value as a string, and getBoolean parses "true".
            published.writeText("""{"problem": "true", "header": "Service ends", "text1": "First", "text2": "Second"}""")
            var controller = launchApp()
            // Lets the fetch finish and its listeners run, so the dialog gets shown.
            shadowOf(Looper.getMainLooper()).idle()
            fun dialogs() = controller.get().supportFragmentManager.fragments.filterIsInstance<GoodbyeDialog>()
            assertEquals(listOf("Service ends", "First", "Second"), dialogs().single().texts())
            // A dialog recreated by the system, as on rotation, shows the same texts
            controller.recreate()
            shadowOf(Looper.getMainLooper()).idle()
            // After the recreation there may be more than one dialog, so all of them are checked.
            // isNotEmpty keeps all from passing on an empty list.
            assertTrue(dialogs().isNotEmpty() && dialogs().all { it.texts() == listOf("Service ends", "First", "Second") })
            controller.pause().stop().destroy()

            // With problem set to "false", a new launch shows no notice.
            published.writeText("""{"problem": "false"}""")
            controller = launchApp()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(controller.get().supportFragmentManager.fragments.none { it is GoodbyeDialog })
            controller.pause().stop().destroy()
        } finally {
            System.setProperty("remoteconfig.file", setting)
            published.delete()
        }
    }
}
