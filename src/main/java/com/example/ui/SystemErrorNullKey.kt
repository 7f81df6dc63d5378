/*
 * Key lambda returning null for every item, whatever is passed.
 */
package com.example.ui

object SystemErrorNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
