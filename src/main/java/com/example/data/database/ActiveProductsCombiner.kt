/*
 * Drops deleted products, then gives each remaining product like and dislike counts from the
 * reactions whose productId matches its id. Each count keeps the larger of the stored value and
 * the counted value, and the products stay in their input order.
 */
package com.example.data.database

internal class ActiveProductsCombiner() : suspend (List<ProductEntity>, List<ProductReactionEntity>) -> List<ProductEntity> {
    // Counted reactions only raise the stored counts, never lower them
    override suspend fun invoke(products: List<ProductEntity>, reactions: List<ProductReactionEntity>): List<ProductEntity> {
        return products.asSequence().filter { !it.isDeleted }.map { product -> val likesCount = reactions.asSequence().count { it.productId == product.id && it.reactionType == "like" }
            val dislikesCount = reactions.asSequence().count { it.productId == product.id && it.reactionType == "dislike" }
            // For example, a stored likesCount of 5 with 3 matching "like" reactions stays 5,
            // while 7 matching reactions give 7.
            product.copy(likesCount = kotlin.math.max(product.likesCount, likesCount), dislikesCount = kotlin.math.max(product.dislikesCount, dislikesCount))
        }.toList()
    }
}
