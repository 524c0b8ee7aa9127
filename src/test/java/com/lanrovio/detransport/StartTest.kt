package com.lanrovio.detransport

import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import com.lanrovio.detransport.ext.Helper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startOpensMapOnCityWithRouteLists() {
        val controller = launchApp()
        val activity = controller.get()
        assertSame(RuntimeEnvironment.getApplication(), App.instance)
        val map = activity.binding.map
        assertEquals(49.5263, map.mapCenter.latitude, 1e-3)
        assertEquals(25.6048, map.mapCenter.longitude, 1e-3)
        assertEquals(13.5, map.zoomLevelDouble, 1e-9)
        assertTrue(map.overlays.contains(activity.locationOverlay))
        fun names(list: RecyclerView) = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
        assertEquals(Helper.busList.map { it.name }, names(activity.binding.layoutSecond.recyclerBus))
        assertEquals(Helper.trolleyList.map { it.name }, names(activity.binding.layoutSecond.recyclerTrolley))
        controller.pause().stop().destroy()
    }
}
