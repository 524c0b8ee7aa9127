/*
 * Gson-mapped route number with its points as nested number lists; both may be null.
 */
package com.lanrovio.detransport.models

import com.google.gson.annotations.SerializedName

data class Response(
    @SerializedName("route") val route: Int? = null,
    @SerializedName("points") var points: List<List<Double>>? = null
)
