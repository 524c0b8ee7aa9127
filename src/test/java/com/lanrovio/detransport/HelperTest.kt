/*
 * Tests that Helper.simplify keeps the ends and the points farther than the tolerance, and returns
 * a two-point line as it is.
 */
package com.lanrovio.detransport

import com.lanrovio.detransport.ext.Helper
import com.lanrovio.detransport.models.Coordinate
import org.junit.Assert.assertEquals
import org.junit.Test

class HelperTest {
    @Test
    fun simplifyKeepsEndpointsAndFarPointsAndDropsNearOnes() {
        // The point (2,3) lies 3 from the chord joining the ends, which is over 0.1, so it stays;
        // (1,1.51) lies about 0.0055 from the segment (0,0)-(2,3), so it goes.
        val line = listOf(Coordinate(0.0, 0.0), Coordinate(1.0, 1.51), Coordinate(2.0, 3.0),
            Coordinate(3.0, 1.51), Coordinate(4.0, 0.0))
        assertEquals(listOf(line[0], line[2], line[4]), Helper.simplify(line, 0.1))
        assertEquals(line.take(2), Helper.simplify(line.take(2), 0.1))
    }
}
