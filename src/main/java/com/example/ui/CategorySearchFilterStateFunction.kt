/*
 * Packs the four search inputs into one SearchFilterState in argument order, with no validation.
 */
package com.example.ui

// Filter State Combiner Function
class CategorySearchFilterStateFunction {
    suspend operator fun invoke(q: String, f: String, lat: Double, lng: Double): SearchFilterState {
        return SearchFilterState(q, f, lat, lng)
    }
}
