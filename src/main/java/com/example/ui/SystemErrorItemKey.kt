/*
 * Turns an index into a key by passing items[index] to key.
 */
package com.example.ui

import com.example.data.database.SystemErrorEntity

class SystemErrorItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<SystemErrorEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
