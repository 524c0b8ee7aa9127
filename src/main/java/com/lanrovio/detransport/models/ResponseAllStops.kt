/*
 * Stop record whose property names serve directly as Gson keys, all defaulted.
 */
package com.lanrovio.detransport.models

data class ResponseAllStops(
    var lng: Double = 0.0,
    var name: String = "",
    var id: Int = 0,
    var lat: Double = 0.0,
    var routeId: Int = 0
)
