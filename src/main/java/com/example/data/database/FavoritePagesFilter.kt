/*
 * Returns the given pages this user has favorited that are visible and not deleted, keeping their
 * order.
 */
package com.example.data.database

internal class FavoritePagesFilter(private val userId: String) {
    fun filter(favs: List<FavoriteEntity>, pages: List<PageEntity>): List<PageEntity> {
        // Collecting into a set merges duplicate favorites for one page.
        val favPageIds = favs.filter { fav -> fav.userId == userId }.map { fav -> fav.pageId }.toSet()
        return pages.filter { page -> favPageIds.contains(page.id) && page.isVisible && !page.isDeleted }
    }
}
