/*
 * Orders PageEntity items nearest-first from the fixed lat and lng given at construction, using
 * the repository's calculateDistance. Both distances are recomputed on every comparison.
 */
package com.example.ui

// Custom Spatial Sorting Comparator for nearest pages
class PagesByDistanceComparator<T>(
    private val viewModel: MainViewModel,
    private val lat: Double,
    private val lng: Double
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val pageA = a as com.example.data.database.PageEntity
        // Pages at exactly 0,0 or with out-of-range coordinates get Double.MAX_VALUE. Because &&
        // binds tighter than ||, the two zero checks form a single clause.
        val distA = if (pageA.latitude == 0.0 && pageA.longitude == 0.0 || pageA.latitude < -90.0 || pageA.latitude > 90.0 || pageA.longitude < -180.0 || pageA.longitude > 180.0) {
            Double.MAX_VALUE
        } else {
            viewModel.repository.calculateDistance(lat, lng, pageA.latitude, pageA.longitude)
        }

        val pageB = b as com.example.data.database.PageEntity
        val distB = if (pageB.latitude == 0.0 && pageB.longitude == 0.0 || pageB.latitude < -90.0 || pageB.latitude > 90.0 || pageB.longitude < -180.0 || pageB.longitude > 180.0) {
            Double.MAX_VALUE
        } else {
            viewModel.repository.calculateDistance(lat, lng, pageB.latitude, pageB.longitude)
        }

        // Unlocated pages therefore sort last and compare equal to each other.
        return compareValues(distA, distB)
    }
}
