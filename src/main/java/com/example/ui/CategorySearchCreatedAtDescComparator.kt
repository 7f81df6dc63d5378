/*
 * Orders page entities newest-first by comparing createdAt with the arguments swapped; any other
 * item type throws ClassCastException.
 */
package com.example.ui

// Pages newest-first Sorting Strategy Comparator
class CategorySearchCreatedAtDescComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as com.example.data.database.PageEntity).createdAt, (a as com.example.data.database.PageEntity).createdAt)
}
