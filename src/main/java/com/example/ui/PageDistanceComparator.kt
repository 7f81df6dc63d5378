/*
 * Orders pages by distance from the filter's lat/lng, nearest first, using the repository's
 * distance calculation.
 */
package com.example.ui

import com.example.data.database.PageEntity

class PageDistanceComparator(
    private val viewModel: MainViewModel,
    private val filterState: SearchFilterState
) : Comparator<PageEntity> {
    override fun compare(a: PageEntity, b: PageEntity): Int {
        // Pages without valid coordinates sort last
        fun getDistance(p: PageEntity): Double {
            // Exactly (0.0, 0.0), or anything outside ±90/±180, maps to Double.MAX_VALUE, so a
            // page at latitude 95 follows every valid page.
            return if ((p.latitude == 0.0 && p.longitude == 0.0) || p.latitude < -90.0 || p.latitude > 90.0 || p.longitude < -180.0 || p.longitude > 180.0) {
                Double.MAX_VALUE
            } else {
                viewModel.repository.calculateDistance(filterState.lat, filterState.lng, p.latitude, p.longitude)
            }
        }
        return compareValues(getDistance(a), getDistance(b))
    }
}
