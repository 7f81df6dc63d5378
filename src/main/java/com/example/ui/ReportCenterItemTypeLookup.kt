/*
 * Turns a per-item content-type function into a lookup by index, and an out-of-range index throws.
 */
package com.example.ui

class ReportCenterItemTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<@JvmSuppressWildcards Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
