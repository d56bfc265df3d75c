package com.velbemex.shop

/**
 * Ignores its argument and returns null for every item.
 */
internal object ProductItemNullKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
