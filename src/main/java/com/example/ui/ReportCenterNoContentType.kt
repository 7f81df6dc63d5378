/*
 * Content-type function that returns null for every item it is given.
 */
package com.example.ui

object ReportCenterNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
