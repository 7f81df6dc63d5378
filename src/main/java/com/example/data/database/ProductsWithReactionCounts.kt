package com.example.data.database

internal fun productsWithReactionCounts(
    pageId: Long,
    prods: List<ProductEntity>,
    reacts: List<ProductReactionEntity>
): List<ProductEntity> {
    // Products of other pages are dropped; reaction types other than "like" and "dislike" count
    // toward neither total.
    return prods.filter { it.pageId == pageId }.map { p ->
        // Keep the stored count when it is higher than the counted reactions
        p.copy(
            likesCount = maxOf(p.likesCount, reacts.count { it.productId == p.id && it.reactionType == "like" }),
            dislikesCount = maxOf(p.dislikesCount, reacts.count { it.productId == p.id && it.reactionType == "dislike" })
        )
    }
}
