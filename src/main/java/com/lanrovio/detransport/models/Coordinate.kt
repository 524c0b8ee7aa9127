/*
 * Longitude-first map point carrying a route tag.
 */
package com.lanrovio.detransport.models

data class Coordinate(val longitude: Double, val latitude: Double) {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it.
     */
    var routeId = 0
}
