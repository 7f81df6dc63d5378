/*
 * Adapts a per-item content-type lambda to lookup by index.
 */
package com.example.ui

import com.example.data.database.SystemErrorEntity

class SystemErrorItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<SystemErrorEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Throws if index is outside items.
        return contentType(items[index])
    }
}
