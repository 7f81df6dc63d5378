/*
 * Turns a per-item key function into a lookup by index, and an out-of-range index throws.
 */
package com.example.ui

class ReportCenterItemKeyLookup(
    private val key: Function1<Any?, Any?>,
    private val items: List<@JvmSuppressWildcards Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
