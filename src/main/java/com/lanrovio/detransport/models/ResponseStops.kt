/*
 * Gson-mapped list of stop ids for one route; both fields may be null.
 */
package com.lanrovio.detransport.models

import com.google.gson.annotations.SerializedName

data class ResponseStops(
    @SerializedName("route") val route: Int? = null,
    @SerializedName("stops") val stops: List<Int>? = null
)
