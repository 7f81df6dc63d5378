package com.example.data.database

import kotlin.math.max

/**
 * A small helper that combines a pair of emissions (products, reactions) into the
 * final `ProductEntity` for a given [productId]. Like and dislike counts are the
 * larger of the stored count and the number of matching reactions.
 */
class ProductCombiner(private val productId: Long) {
    operator fun invoke(prods: List<ProductEntity>, reacts: List<ProductReactionEntity>): ProductEntity? {
        val prod = prods.firstOrNull { it.id == productId } ?: return null
        val likes = reacts.count { it.productId == productId && it.reactionType == "like" }
        val dislikes = reacts.count { it.productId == productId && it.reactionType == "dislike" }
        // Counts never drop below stored values: 5 stored likes with 3 matching reactions stays 5;
        // 2 stored with 3 becomes 3.
        return prod.copy(
            likesCount = max(prod.likesCount, likes),
            dislikesCount = max(prod.dislikesCount, dislikes)
        )
    }
}
