/*
 * Asks the server to send a checkout SMS code, keeps the returned token for the later verify call,
 * and resets verification.
 */
package com.velbemex.shop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun requestCheckoutOtp(
    fields: SnapshotStateList<String>,
    requestId: MutableState<String>,
    token: MutableState<String>,
    smsMessage: MutableState<String?>,
    verified: MutableState<Boolean>,
) {
    val response = ShopApi.post("/api/checkout/otp/request", checkoutSms(fields, requestId))
    token.value = response.getString("token")
    // optString gives an empty string, not null, when there is no message.
    smsMessage.value = response.optString("message")
    verified.value = false
}
