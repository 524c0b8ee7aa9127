/*
 * Gson mapping of one vehicle report, renaming snake_case JSON keys to camelCase properties.
 */
package com.lanrovio.detransport.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor; Gson then keeps these
 * defaults for keys missing from the JSON.
 */
data class ResponseTransport(
    @SerializedName("route_id") val routeId : Int = 0,
    @SerializedName("lng") val lng : Double = 0.0,
    @SerializedName("route_name") val routeName : String = "",
    @SerializedName("vehicle_number") val vehicleNumber : String = "",
    @SerializedName("ramp") val ramp : Int = 0,
    @SerializedName("course") val course : Float = 0.0f,
    @SerializedName("comment") val comment : String = "",
    @SerializedName("vehiclestype_id") val vehiclestypeId : Int = 0,
    @SerializedName("timestate") val timestate : String = "",
    @SerializedName("vehicle_id") val vehicleId : Int = 0,
    @SerializedName("lat") val lat : Double = 0.0,
    @SerializedName("speed") val speed : Float = 0.0f
)
