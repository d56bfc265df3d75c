/*
 * Content-type function that returns null for every item, giving all items one type.
 */
package com.velbemex.shop

internal object ProductItemNullContentType : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
