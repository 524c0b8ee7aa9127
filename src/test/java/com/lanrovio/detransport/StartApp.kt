/*
 * Runs the app from start to finish inside Robolectric, resumed for start.seconds, and can first
 * tap the route named by start.tap. It then draws the window into target/start.png and prints what
 * the screen holds: the counter, the vehicle, track and stop overlays, the route lists with picks
 * in brackets, the all-transport switch and any notice.
 */
package com.lanrovio.detransport

import android.graphics.Bitmap
import android.graphics.Canvas
import com.lanrovio.detransport.ext.Helper
import com.lanrovio.detransport.main.GoodbyeDialog
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here, with Robolectric as its Android host: the README's start command runs it.
 * Settings: start.seconds (how long it stays resumed), start.tap (a route id whose row is tapped).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val controller = launchApp()
        val activity = controller.get()
        val panel = activity.binding.layoutSecond
        // An empty or missing start.tap taps nothing. So does an unknown id, because routeRow then
        // gives null.
        System.getProperty("start.tap")?.takeIf { it.isNotEmpty() }?.let { activity.routeRow(it)?.performClick() }
        // The condition never holds, so the looper runs for the whole time: the default "8" gives
        // 8000 ms. A value that is not a number throws NumberFormatException.
        runUntil(1000L * System.getProperty("start.seconds", "8").toLong()) { false }

        val window = activity.window.decorView
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        // The decor view was laid out by setup(), so it has a size; native graphics gives the
        // drawing real pixels.
        window.draw(Canvas(picture))
        // The path is relative to the working directory, and outputStream throws if the target
        // folder does not exist.
        val png = File("target/start.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        png.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val overlays = activity.binding.map.overlays
        val markers = overlays.filterIsInstance<Marker>().map { it.id }
        // Ids of the current vehicles, used below to split markers into vehicle markers and stop
        // markers.
        val vehicleIds = activity.binding.viewModel!!.transport.value!!.map { "${it.vehicleId}" }
        println("Screen written to ${png.absolutePath}")
        println("Counter: ${panel.counter.text}")
        println("Vehicle markers: ${markers.filter { it in vehicleIds }}")
        println("Track overlays (route ids): ${overlays.filterIsInstance<Polyline>().map { it.id }}")
        // Any marker whose id is not a current vehicle id counts as a stop here.
        println("Stop markers: ${markers.filter { it !in vehicleIds }}")
        // Picked routes are printed in brackets, for example "1, [3], 5".
        println("Bus routes: ${Helper.busList.joinToString { if (it.selected) "[${it.name}]" else it.name }}")
        println("Trolleybus routes: ${Helper.trolleyList.joinToString { if (it.selected) "[${it.name}]" else it.name }}")
        println("All transport: ${if (panel.allTransport.isChecked) "on" else "off"}")
        activity.supportFragmentManager.fragments.filterIsInstance<GoodbyeDialog>().forEach { dialog ->
            println("Notice: " + dialog.texts().joinToString(" / "))
        }
        controller.pause().stop().destroy()
    }
}
