package com.example.ui

// Sorts pages newest-first by creation time
class PagesCreatedAtDescComparator<T> : Comparator<T> {
    /**
     * b is passed before a, so the newest page comes first.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as com.example.data.database.PageEntity).createdAt, (a as com.example.data.database.PageEntity).createdAt)
}
