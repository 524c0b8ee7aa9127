package com.lanrovio.detransport

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.lanrovio.detransport.ext.Helper
import com.lanrovio.detransport.main.GoodbyeDialog
import com.lanrovio.detransport.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the launcher activity that the manifest names, as the launcher would, up to resumed. */
fun launchApp(): ActivityController<out MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Class.forName(intent.component!!.className).asSubclass(MainActivity::class.java)
    return Robolectric.buildActivity(activity, intent).setup()
}

/** Runs the main looper, as a device would, until the condition holds or the time is up. */
fun runUntil(timeoutMs: Long = 10000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(50)
    }
}

/** The row of a route id in the bus or the trolleybus list of the panel. */
fun MainActivity.routeRow(id: String): View? =
    binding.layoutSecond.recyclerBus.getChildAt(Helper.busList.indexOfFirst { it.id == id })
        ?: binding.layoutSecond.recyclerTrolley.getChildAt(Helper.trolleyList.indexOfFirst { it.id == id })

/** The header and the two texts that a notice shows. */
fun GoodbyeDialog.texts(): List<String> =
    listOf(R.id.bigText, R.id.text1, R.id.text2).map { requireView().findViewById<TextView>(it)!!.text.toString() }
