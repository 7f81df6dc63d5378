/*
 * Orders ProductWithPageInfo items by product price, highest first, by swapping the compareValues
 * arguments.
 */
package com.example.ui

// Price Sorting Strategy Comparator
class CategorySearchPriceDescComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as ProductWithPageInfo).product.price, (a as ProductWithPageInfo).product.price)
}
