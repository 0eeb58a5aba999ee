/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.prinevio.mobile.ui

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(param: Any?): Any? = null
}
