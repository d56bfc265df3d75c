/*
 * Fetches the policy bundle and a server price quote for the current cart, stores both, and clears
 * any earlier policy acceptance.
 */
package com.velbemex.shop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

internal suspend fun loadCheckoutPrice(
    customerKeys: List<String>,
    cart: List<JSONObject>,
    fields: SnapshotStateList<String>,
    requestId: MutableState<String>,
    policies: MutableState<JSONObject?>,
    quote: MutableState<JSONObject?>,
    accepted: MutableState<Boolean>,
) {
    val bundle = ShopApi.get("/api/policies")
    val price = ShopApi.post("/api/shop/price", checkoutPayload(customerKeys, cart, fields, requestId))
    // Nothing is written until both calls return, so if either throws, the bundle, quote and
    // acceptance stay as they were.
    policies.value = bundle
    quote.value = price
    // Acceptance is cleared so it has to be given again for this quote.
    accepted.value = false
}
