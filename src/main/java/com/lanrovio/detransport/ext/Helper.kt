/*
 * Shared helpers for map drawing: a recursive polyline simplifier and fixed lookup tables.
 * simplify thins a list of Coordinate points using perpendicularDistance, which works on raw
 * latitude and longitude values, so epsilon is in the same degree units. BindingAdapter indexes
 * colors by the digit sum of a route number, and busList and trolleyList hold TransportName pairs
 * of strings.
 */
package com.lanrovio.detransport.ext

import com.lanrovio.detransport.models.Coordinate
import com.lanrovio.detransport.models.TransportName
import kotlin.math.abs
import kotlin.math.sqrt

object Helper {
    // Ramer-Douglas-Peucker line simplification
    fun simplify(points: List<Coordinate>, epsilon: Double): List<Coordinate> {
        // With fewer than three points the loop is empty, so only the endpoints are returned; a
        // single point comes back twice, and an empty list throws on points[0].
        val pathSize = points.size
        var greatestDistance = 0.0
        var breakPoint = 0

        for (i in 1..pathSize - 2) {
            val distance = perpendicularDistance(points[i], points[0], points[pathSize - 1])

            if (distance > greatestDistance) {
                greatestDistance = distance
                breakPoint = i
            }
        }

        if (greatestDistance > epsilon) {
            // Both halves include the break point, so line1's last element is dropped to avoid
            // repeating it. For example, (0,0),(1,1),(2,0) with epsilon 0.5 puts the middle point
            // at distance 1, splits there and keeps all three points.
            val line1 = simplify(points.subList(0, breakPoint + 1), epsilon)
            val line2 = simplify(points.subList(breakPoint, pathSize), epsilon)

            return line1
                .subList(0, line1.lastIndex)
                .plus(line2)
        } else {
            return listOf(points[0], points[pathSize - 1])
        }
    }


    private fun perpendicularDistance(pt: Coordinate, lineFrom: Coordinate, lineTo: Coordinate): Double {
        // Divides the cross product of the segment and the point's offset by the segment length.
        // When both line ends coincide, this is 0/0, which gives NaN; NaN never beats
        // greatestDistance, so only the endpoints are kept.
        return (abs((lineTo.longitude-lineFrom.longitude)*(lineFrom.latitude-pt.latitude)- (lineFrom.longitude-pt.longitude)*(lineTo.latitude-lineFrom.latitude))
                / sqrt(Math.pow(lineTo.longitude-lineFrom.longitude,2.0) + Math.pow((lineTo.latitude-lineFrom.latitude),2.0)))
    }

    /**
     * Twenty entries, with the second ten repeating the first ten, covering digit sums 0 to 19.
     */
    val colors = listOf(
        "#FF003E",
        "#0BC622",
        "#8A8A01",
        "#1E46D6",
        "#F67114",
        "#950ABF",
        "#068CAA",
        "#F41BE9",
        "#000075",
        "#000000",
        "#FF003E",
        "#0BC622",
        "#8A8A01",
        "#1E46D6",
        "#F67114",
        "#950ABF",
        "#068CAA",
        "#F41BE9",
        "#000075",
        "#000000"
    )

    /**
     * The same first value can appear in both lists with different second values; for example, "2"
     * pairs with "3" here and with "36" in trolleyList.
     */
    val busList = arrayListOf(
        TransportName("1\u0430", "2"),
        TransportName("2", "3"),
        TransportName("3", "4"),
        TransportName("4", "5"),
        TransportName("5", "6"),
        TransportName("5\u0430", "51"),
        TransportName("6", "7"),
        TransportName("6\u0430", "82"),
        TransportName("8", "9"),
        TransportName("9", "10"),
        TransportName("11", "12"),
        TransportName("12", "13"),
        TransportName("13", "14"),
        TransportName("14", "15"),
        TransportName("15", "16"),
        TransportName("16", "17"),
        TransportName("17", "18"),
        TransportName("18", "19"),
        TransportName("19", "20"),
        TransportName("20", "21"),
        TransportName("20\u0430", "84"),
        TransportName("21", "50"),
        TransportName("22", "22"),
        TransportName("22\u0430", "53"),
        TransportName("23", "23"),
        TransportName("27", "26"),
        TransportName("29", "29"),
        TransportName("31", "31"),
        TransportName("32", "83"),
        TransportName("33", "32"),
        TransportName("35", "81"),
        TransportName("36", "34"),
        TransportName("37", "85"),
        TransportName("38", "88")
    )

    val trolleyList = arrayListOf(
        TransportName("1", "35"),
        TransportName("2", "36"),
        TransportName("3", "37"),
        TransportName("5", "38"),
        TransportName("7", "40"),
        TransportName("8", "41"),
        TransportName("9", "42"),
        TransportName("10", "43"),
        TransportName("11", "44")
    )

}
