/*
 * Turns a per-item content-type function into one keyed by index, reading items[index].
 */
package com.velbemex.shop

internal class ProductItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
