/*
 * Asks for fine location permission only when it is not already granted.
 */
package com.lanrovio.detransport.ext

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

fun Context.checkLocationPermissionAPI29(activity: Activity, locationRequestCode: Int) {
    if (!(this.checkSinglePermission(Manifest.permission.ACCESS_FINE_LOCATION))) {
        // The outcome arrives in the activity's onRequestPermissionsResult with
        // locationRequestCode; nothing here waits for it.
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            locationRequestCode)
    }
}

private fun Context.checkSinglePermission(permission: String): Boolean =
    (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
