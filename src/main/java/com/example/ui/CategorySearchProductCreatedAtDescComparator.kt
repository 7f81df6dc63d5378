/*
 * Orders ProductWithPageInfo items newest-first by product createdAt, comparing b before a so
 * later timestamps lead.
 */
package com.example.ui

// Products newest-first Sorting Strategy Comparator
class CategorySearchProductCreatedAtDescComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as ProductWithPageInfo).product.createdAt, (a as ProductWithPageInfo).product.createdAt)
}
