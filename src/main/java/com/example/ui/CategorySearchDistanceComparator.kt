/*
 * Orders ProductWithPageInfo items nearest-first from the point stored in filterState. Each
 * product's page is looked up in pageMap by the string form of its pageId. The distance comes from
 * the repository's calculateDistance and is recomputed on every comparison.
 */
package com.example.ui

// Distance Sorting Strategy Comparator
class CategorySearchDistanceComparator<T>(
    private val pageMap: Map<String, com.example.data.database.PageEntity>,
    private val viewModel: MainViewModel,
    private val filterState: SearchFilterState
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aProduct = a as ProductWithPageInfo
        val aPage = pageMap[aProduct.product.pageId.toString()]
        // A missing page, a page at exactly 0,0, or coordinates out of range give
        // Double.MAX_VALUE, so such products sort after every located one; for example, latitude
        // 95.0 counts as unlocated.
        val distA = if (aPage != null && (aPage.latitude != 0.0 || aPage.longitude != 0.0) && aPage.latitude >= -90.0 && aPage.latitude <= 90.0 && aPage.longitude >= -180.0 && aPage.longitude <= 180.0) {
            viewModel.repository.calculateDistance(filterState.lat, filterState.lng, aPage.latitude, aPage.longitude)
        } else Double.MAX_VALUE

        val bProduct = b as ProductWithPageInfo
        val bPage = pageMap[bProduct.product.pageId.toString()]
        val distB = if (bPage != null && (bPage.latitude != 0.0 || bPage.longitude != 0.0) && bPage.latitude >= -90.0 && bPage.latitude <= 90.0 && bPage.longitude >= -180.0 && bPage.longitude <= 180.0) {
            viewModel.repository.calculateDistance(filterState.lat, filterState.lng, bPage.latitude, bPage.longitude)
        } else Double.MAX_VALUE

        // Two unlocated products both hold MAX_VALUE and therefore compare as 0.
        return compareValues(distA, distB)
    }
}
