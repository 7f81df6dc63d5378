package com.example.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager

// The point the pages' fetch falls back to when a row has no coordinates.
const val DEFAULT_LAT = 36.348
const val DEFAULT_LNG = 43.125

/**
 * The user's position for the nearest-first orderings: the newest last known location of the
 * providers the app may read, else (DEFAULT_LAT, DEFAULT_LNG) when location is not granted or none
 * is known yet.
 */
fun userPosition(context: Context): Pair<Double, Double> {
    val granted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    if (!granted) return DEFAULT_LAT to DEFAULT_LNG
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return DEFAULT_LAT to DEFAULT_LNG
    val last = try {
        manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    } catch (e: SecurityException) {
        null
    }
    return if (last != null) last.latitude to last.longitude else DEFAULT_LAT to DEFAULT_LNG
}
