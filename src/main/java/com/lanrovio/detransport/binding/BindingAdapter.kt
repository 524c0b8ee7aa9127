/*
 * Data-binding adapter that redraws an osmdroid map whenever its transport, polylines and
 * stopMarkers values are set. drawMap picks sizes from the current zoom and decodes and scales
 * four icon bitmaps. It then clears every overlay and rebuilds them in order: route tracks, stop
 * markers, vehicle markers, and last the location overlay it found beforehand. The private helpers
 * only append to map.overlays, so their call order decides drawing order, with later overlays
 * painting over earlier ones. Any exception along the way is reported to Crashlytics instead of
 * escaping the binding.
 */
package com.lanrovio.detransport.binding

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import com.lanrovio.detransport.App
import com.lanrovio.detransport.R
import com.lanrovio.detransport.ext.Helper
import com.lanrovio.detransport.ext.dp
import com.lanrovio.detransport.ext.sp
import com.lanrovio.detransport.models.Response
import com.lanrovio.detransport.models.ResponseAllStops
import com.lanrovio.detransport.models.ResponseTransport
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

object BindingAdapter {

    /**
     * requireAll = true means data binding calls this adapter only when all three attributes are
     * bound in the layout.
     */
    @androidx.databinding.BindingAdapter(
        "transport",
        "polylines",
        "stopMarkers",
        requireAll = true
    )
    @JvmStatic
    fun drawMap(
        map: MapView,
        transport: ArrayList<ResponseTransport>,
        polylines: List<Response>,
        stops: List<ResponseAllStops>
    ) {
        try {
            var polylineWidth = 3f
            var textSize: Float
            var busSize: Int
            var stopSize: Int
            // Looked up before the clear below so the location overlay can be put back after the
            // rebuild.
            val myLocationOverlay: Overlay? = map.overlays.find{it is MyLocationNewOverlay}
            // Zoom bands set track width, label size and icon sizes in dp. For example, zoom 15
            // gives width 5, text 15, bus 48 and stop 11, while a zoom of exactly 14 or below
            // falls to the last branch with width 3, text 11, bus 36 and stop 7.
            if (map.zoomLevelDouble>14 && map.zoomLevelDouble<14.5){
                textSize=13f
                busSize=44
                stopSize=8
            } else if (map.zoomLevelDouble>=14.5 && map.zoomLevelDouble<16) {
                polylineWidth=5f
                textSize=15f
                busSize=48
                stopSize=11
            } else if (map.zoomLevelDouble>=16) {
                polylineWidth=8f
                textSize=16.5f
                busSize=54
                stopSize=15
            } else {
                textSize=11f
                busSize=36
                stopSize=7
            }



                var stopIcon = BitmapFactory.decodeResource(
                    App.instance.resources,
                    R.drawable.station_icon
                )
                // Each decoded resource is copied to a mutable ARGB_8888 bitmap, then scaled to a
                // square of the band's dp size.
                stopIcon = stopIcon.copy(Bitmap.Config.ARGB_8888, true)
                stopIcon = Bitmap.createScaledBitmap(stopIcon, App.instance.dp(stopSize), App.instance.dp(stopSize), true)

                var busIcon = BitmapFactory.decodeResource(
                    App.instance.resources,
                    R.drawable.bus_icon
                )
                busIcon = busIcon.copy(Bitmap.Config.ARGB_8888, true)
                busIcon = Bitmap.createScaledBitmap(busIcon, App.instance.dp(busSize), App.instance.dp(busSize), true)

                // Used for vehicles whose ramp flag is 1, whatever their vehicle type.
                var emptyBusIcon = BitmapFactory.decodeResource(
                    App.instance.resources,
                    R.drawable.new_bus_icon
                )
                emptyBusIcon = emptyBusIcon.copy(Bitmap.Config.ARGB_8888, true)
                emptyBusIcon = Bitmap.createScaledBitmap(
                    emptyBusIcon,
                    App.instance.dp(busSize), App.instance.dp(busSize), true
                )

                var trolleyBusIcon = BitmapFactory.decodeResource(
                    App.instance.resources,
                    R.drawable.trolleybus_icon
                )
                trolleyBusIcon = trolleyBusIcon.copy(Bitmap.Config.ARGB_8888, true)
                trolleyBusIcon = Bitmap.createScaledBitmap(
                    trolleyBusIcon,
                    App.instance.dp(busSize), App.instance.dp(busSize), true
                )

                // Removes all overlays, including the previous call's markers, so each call
                // redraws from scratch; if a later step throws, the map stays partly rebuilt until
                // the next call.
                map.overlays.clear()

                drawTracks(polylines,map,polylineWidth)

                drawStops(stops,map,stopIcon)

                drawTransports(transport,textSize,busIcon,trolleyBusIcon,map,emptyBusIcon)

                // Adding it after everything else draws the location layer above the tracks, stops
                // and vehicles.
                myLocationOverlay.let{
                    map.overlays.add(it)
                 }


                // postInvalidate schedules the redraw and may be called from any thread.
                map.postInvalidate()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Adds one Polyline per route, with its width set by the zoom band and its colour taken from
     * Helper.colors.
     */
    private fun drawTracks(
        polylines: List<Response>,
        map: MapView,
        polylineWidth: Float
    ) {
        // Iterates over a snapshot copy of the caller's list.
        val tracksCopy = ArrayList<Response>()
        tracksCopy.addAll(polylines)
        for (i in tracksCopy) {
            val polyline = Polyline(map)
            polyline.id = "${i.route}"
            // A null info window means tapping the track opens no popup. Colour example: route 27
            // sums to 9 and takes colors[9], while route 5 takes colors[5].
            polyline.infoWindow=null
            // The track colour is picked by the digit sum of the route number
            polyline.outlinePaint.color =
                Color.parseColor(Helper.colors["${i.route}".sumBy { it.toString().toInt() }])
            polyline.outlinePaint.strokeWidth = polylineWidth
            val geoPoints = java.util.ArrayList<GeoPoint>()
            // Each point is a [latitude, longitude] pair; null point lists and null pairs are
            // skipped, so a route with no points becomes an empty polyline.
            i.points?.let {
                for (point in it) {
                    point?.let { latLng ->
                        geoPoints.add(
                            GeoPoint(
                                latLng[0],
                                latLng[1]
                            )
                        )
                    }
                }
            }
            polyline.setPoints(geoPoints)
            map.overlays.add(polyline)
        }
    }

    /**
     * Adds one centred marker per stop, and every marker wraps the same scaled stopIcon bitmap;
     * the marker id is the stop id.
     */
    private fun drawStops(
        stops: List<ResponseAllStops>,
        map: MapView,
        stopIcon: Bitmap
    ) {
        val stopsCopy = ArrayList<ResponseAllStops>()

        stopsCopy.addAll(stops)
        for (i in stopsCopy) {
            val position = GeoPoint(i.lat, i.lng)
            val marker = Marker(map)
            marker.infoWindow=null
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            marker.position = position
            marker.icon = BitmapDrawable(App.instance.resources, stopIcon)
            marker.id = "${i.id}"
            map.overlays.add(marker)
        }
    }

    /**
     * Adds one rotated marker per vehicle, with its route name painted onto that vehicle's own
     * copy of the icon.
     */
    private fun drawTransports(
        transport: ArrayList<ResponseTransport>,
        textSize: Float,
        busIcon: Bitmap,
        trolleyBusIcon: Bitmap,
        map: MapView,
        emptyBusIcon: Bitmap
    ) {
        val transportCopy = ArrayList<ResponseTransport>()

        transportCopy.addAll(transport)

        for (i in transportCopy) {
            // A fresh Paint is made for each vehicle because the three-character case below
            // changes its text size.
            val mTextPaint = Paint()
            mTextPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            mTextPaint.style = Paint.Style.FILL
            mTextPaint.color = Color.WHITE
            mTextPaint.isAntiAlias = true
            // textSize is truncated before the dp conversion, so 16.5 becomes 16 dp.
            mTextPaint.textSize = App.instance.dp(textSize.toInt()).toFloat()


            // Each vehicle gets its own mutable copy because the route text is drawn onto the
            // bitmap; drawing on the shared icon would stack every label on one image. A ramp
            // value of 1 takes precedence over vehicle type; otherwise type 1 gets the bus icon
            // and any other type gets the trolleybus icon.
            val icon: Bitmap =
                if (i.ramp == 1) {
                    emptyBusIcon.copy(Bitmap.Config.ARGB_8888, true)
                } else {
                    if (i.vehiclestypeId == 1) {
                        busIcon.copy(Bitmap.Config.ARGB_8888, true)
                    } else {
                        trolleyBusIcon.copy(Bitmap.Config.ARGB_8888, true)
                    }
                }

            val position = GeoPoint(i.lat, i.lng)
            val marker = Marker(map)
            marker.infoWindow = null
            marker.id = "${i.vehicleId}"
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            // The marker turns by 360 minus the course, so a course of 90 gives a rotation of 270.
            marker.rotation = 360f - i.course
            marker.position = position
            marker.icon = BitmapDrawable(
                App.instance.resources,
                icon
            )

            // comboImage draws on icon itself, so the text lands on the bitmap the marker already
            // holds.
            val comboImage =
                Canvas(icon)
            // The canvas turns by the same angle around the icon centre before the label is drawn.
            comboImage.rotate(
                360f - i.course,
                comboImage.width / 2f, comboImage.height / 2f
            )
            // Labels start at one third of the width with the baseline at height/1.75.
            // One-character names get a leading space that shifts them right. Three-character
            // names switch to a smaller sp size per zoom band, and all other lengths keep the dp
            // size set above.
            when (i.routeName.length) {
                1 -> {
                    comboImage.drawText(
                        " ${i.routeName}",
                        comboImage.width / 3f,
                        comboImage.height / 1.75f, mTextPaint
                    )
                }
                3 -> {
                    // Same zoom bands as in drawMap.
                    if (map.zoomLevelDouble>14 && map.zoomLevelDouble<14.5){
                        mTextPaint.textSize = App.instance.sp(9f)
                    } else if (map.zoomLevelDouble>=14.5 && map.zoomLevelDouble<16) {
                        mTextPaint.textSize = App.instance.sp(10f)
                    } else if (map.zoomLevelDouble>=16) {
                        mTextPaint.textSize = App.instance.sp(12f)
                    } else {
                        mTextPaint.textSize = App.instance.sp(8f)
                    }
                    comboImage.drawText(
                        i.routeName,
                        comboImage.width / 3f,
                        comboImage.height / 1.75f, mTextPaint
                    )
                }
                else -> {
                    comboImage.drawText(
                        i.routeName,
                        comboImage.width / 3f,
                        comboImage.height / 1.75f, mTextPaint
                    )
                }
            }
            map.overlays.add(marker)
        }
    }


}
