/*
 * Keeps a Socket.IO connection to a transit feed and turns its events into LiveData for a map
 * screen: vehicle positions, route tracks and route stops. On connect it requests coordinates,
 * empties the track and stop lists on the main thread and sends a route request again for every
 * item still marked selected in Helper's bus and trolley lists. Route requests go out as
 * "send:route" emits. Incoming "load:points" and "load:stops" payloads are parsed and appended to
 * polylines and stopMarkers on the main thread, with stops resolved against the table from
 * "load:allstops". Selection state lives on the shared TransportName items, which clickTransport
 * flips after emitting.
 */
package com.lanrovio.detransport.main

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lanrovio.detransport.ext.Helper
import com.lanrovio.detransport.models.Response
import com.lanrovio.detransport.models.ResponseAllStops
import com.lanrovio.detransport.models.ResponseStops
import com.lanrovio.detransport.models.ResponseTransport
import com.lanrovio.detransport.models.TransportName
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.socket.client.IO
import io.socket.client.Socket
import java.lang.reflect.Type
import org.json.JSONArray

class MainViewModel : ViewModel() {
    private val options = IO.Options()
    // Socket events arrive on the socket's thread; track and stop lists are changed on this one.
    private val main = Handler(Looper.getMainLooper())

    //graphics
    var transport = MutableLiveData<ArrayList<ResponseTransport>>()
    var polylines = MutableLiveData<MutableList<Response>>()
    var stopMarkers = MutableLiveData<MutableList<ResponseAllStops>>()
    private var allStops = ArrayList<ResponseAllStops>()
    var isShowAllTransport = MutableLiveData(true)
    var specialNotifyTrigger = MutableLiveData(1L)

    var counter = MutableLiveData("")

    /**
     * Gson needs a TypeToken to keep the ArrayList element type at runtime; each token is built
     * once and reused by every parse.
     */
    private val transportListType: Type = object : TypeToken<ArrayList<ResponseTransport>>() {}.type
    private val stopListType: Type = object : TypeToken<ArrayList<ResponseAllStops>>() {}.type

    lateinit var navigator: MainNavigator

    var socket: Socket

    /**
     * The lists start empty so the later `?.add`, `?.removeAll` and `?.clear` calls on `.value`
     * act instead of being skipped on null.
     */
    init {
        transport.value = ArrayList()
        polylines.value = ArrayList()
        stopMarkers.value = ArrayList()
        options.transports = arrayOf("polling", "websocket")

        socket = IO.socket("http://transit-feed.example:8081/", options)
        setSocketListeners()
    }

    /**
     * Handlers run on the socket's thread, so LiveData changes here go through postValue or
     * main.post, never setValue.
     */
    private fun setSocketListeners() {
        socket
            .on("connect") {
                Log.e("mylog", "connected")
                // Requests vehicle coordinates, with an empty JSON object string as the payload.
                socket.emit("send:coords", "{}")
                // makeTracks and makeStops only append, so both lists are cleared here before the
                // selected routes are requested again; the replies are also posted to the main
                // thread and so queue behind this clear.
                main.post {
                    removeAllStops()
                    removeAllTracks()
                }
                Helper.busList.filter { it.selected }.forEach { resume(it) }
                Helper.trolleyList.filter { it.selected }.forEach { resume(it) }
            }
            .on("load:coords") {
                // A payload that fails to parse is dropped and the previous transport list stays;
                // counter holds the count as text, e.g. 12 vehicles give "12".
                val parsed = try {
                    Gson().fromJson<ArrayList<ResponseTransport>>(it[0].toString(), transportListType)
                } catch (e: Exception) {
                    null
                }
                parsed?.let { transportsNew ->
                    transport.postValue(transportsNew)
                    counter.postValue(transportsNew.size.toString())
                }
            }
            .on("load:allstops") {
                try {
                    // Replaces the lookup table that makeStops reads; if parsing fails, the old
                    // table is kept.
                    allStops = Gson().fromJson<ArrayList<ResponseAllStops>>(it[0].toString(), stopListType)
                } catch (e: Exception) {
                }
            }
            .on("load:stops") {
                try {
                    // If the message has a null route, checkNotNull throws on the first matched
                    // stop and the catch drops the message, so none of its stops are added.
                    val responseStops = Gson().fromJson(it[0].toString(), ResponseStops::class.java)
                    makeStops(responseStops)
                } catch (e: Exception) {
                }
            }
            .on("disconnect") {
                Log.e("mylog", "disconnected")
            }.on("error") {
                Log.e("mylog", "EVENT_ERROR")
            }.on("message") {
                Log.e("mylog", "EVENT_MESSAGE")
            }
            .on("load:points") {
                try {
                    // Each event argument is one track; an exception ends the loop, so tracks
                    // parsed before it are kept and later ones are skipped.
                    it.forEach { geom ->
                        val response = Gson().fromJson(geom.toString(), Response::class.java)
                        response?.let { res ->
                            makeTracks(res)
                        }
                    }
                } catch (e: Exception) {
                }
            }
    }

    /**
     * For each stop id, copies the first matching allStops entry and tags it with the message's
     * route so removeStops can drop it by route; ids not in allStops are skipped.
     */
    private fun makeStops(result: ResponseStops) {
        result.stops?.forEach { stop ->
            allStops.firstOrNull { it.id == stop }?.let {
                val responseAllStops = ResponseAllStops()
                responseAllStops.id = it.id
                responseAllStops.lat = it.lat
                responseAllStops.lng = it.lng
                responseAllStops.name = it.name
                responseAllStops.routeId = checkNotNull(result.route)
                // Adding in place does not notify stopMarkers observers.
                main.post { stopMarkers.value?.add(responseAllStops) }
            }
        }
    }

    /**
     * Works on a copy of the points: [A, B, C] becomes [A, B, C, A], an empty list stays empty and
     * null stays null.
     */
    private fun makeTracks(result: Response) {
        val points = result.points
        // repeat the first point so the track forms a closed line
        result.points = points?.toMutableList()?.apply {
            if (points.isNotEmpty()) add(points[0])
        }
        main.post { polylines.value?.add(result) }
    }

    /**
     * In show-all mode a single "clear" is emitted first; a selected item has its track and stops
     * removed locally; the same "send:route" message is sent whether the item is being selected or
     * deselected.
     */
    fun clickTransport(item: TransportName) {
        if (isShowAllTransport.value == true) {
            clearAllTransport()
            isShowAllTransport.postValue(false)
        }
        if (item.selected) {
            removeTrack(item)
            removeStops(item)
        }
        socket.emit("send:route", JSONArray().put("route").put(item.id))
        item.selected = !item.selected

        // Posting the current time gives observers a new value on every click.
        specialNotifyTrigger.postValue(System.currentTimeMillis())
    }

    /**
     * Sends the route request again without touching the item's selected flag.
     */
    private fun resume(item: TransportName) {
        socket.emit("send:route", JSONArray().put("route").put(item.id))
    }

    /**
     * navigator is lateinit, so calling this before it is assigned throws.
     */
    fun clearSelected() {
        Helper.busList.forEach { transport -> transport.selected = false }
        Helper.trolleyList.forEach { transport -> transport.selected = false }
        navigator.notifyAdapter()
    }

    fun showAllTransport() {
        clearAllTransport()
        clearSelected()
        removeAllTracks()
        removeAllStops()
        socket.emit("send:route", JSONArray().put("all"))
    }

    private fun clearAllTransport() {
        socket.emit("send:route", JSONArray().put("clear"))
    }

    private fun removeTrack(item: TransportName) {
        // Compares the string form of route with item.id, so route 5 matches id "5"; the list
        // changes in place without notifying polylines observers.
        polylines.value?.removeAll { it.route.toString() == item.id }
    }

    private fun removeStops(item: TransportName) {
        stopMarkers.value?.removeAll { it.routeId.toString() == item.id }
        // Posting the same list again notifies stopMarkers observers of the removal.
        stopMarkers.postValue(stopMarkers.value)
    }

    private fun removeAllStops() {
        stopMarkers.value?.clear()
    }

    private fun removeAllTracks() {
        polylines.value?.clear()
    }
}
