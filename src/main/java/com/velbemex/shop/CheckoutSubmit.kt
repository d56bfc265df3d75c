/*
 * Builds and sends the final order: the checkout payload plus the quoted total, the OTP token and,
 * when needed, the policy acceptance. Once submitted holds a body, later calls send it unchanged
 * and ignore the new price, token and bundle.
 */
package com.velbemex.shop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

internal suspend fun submitCheckout(
    price: JSONObject,
    submitted: MutableState<JSONObject?>,
    customerKeys: List<String>,
    cart: List<JSONObject>,
    fields: SnapshotStateList<String>,
    requestId: MutableState<String>,
    token: MutableState<String>,
    requiresAcceptance: Boolean,
    bundle: JSONObject?,
    finish: (JSONObject) -> Unit,
) {
    // Reuse the previously submitted body so a retry sends the same order
    val body = submitted.value ?: checkoutPayload(customerKeys, cart, fields, requestId)
        .put("expected_total_centavos", price.getLong("total_centavos"))
        .put("checkout_otp_token", token.value)
        .apply {
            // When requiresAcceptance is true, bundle must not be null, or the !! throws before
            // anything is stored.
            if (requiresAcceptance) put(
                "policy_acceptance",
                JSONObject().put("accepted", true).put("bundle_id", bundle!!.getString("id")),
            )
        }
    // This is stored before checkoutSubmit runs, so a retry after a failed send still finds it.
    submitted.value = body
    checkoutSubmit(finish, body)
}
