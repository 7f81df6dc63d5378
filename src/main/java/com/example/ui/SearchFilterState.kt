/*
 * Bundles a search query and filter with a latitude/longitude pair.
 */
package com.example.ui

data class SearchFilterState(
    val query: String,
    val filter: String,
    val lat: Double,
    val lng: Double
)
