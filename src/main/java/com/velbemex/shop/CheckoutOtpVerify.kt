/*
 * Sends the SMS code the shopper typed, with the token from the earlier OTP request, and records
 * whether the server accepted it.
 */
package com.velbemex.shop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun verifyCheckoutOtp(
    fields: SnapshotStateList<String>,
    requestId: MutableState<String>,
    token: MutableState<String>,
    code: MutableState<String>,
    verified: MutableState<Boolean>,
) {
    val response = ShopApi.post(
        "/api/checkout/otp/verify",
        checkoutSms(fields, requestId).put("token", token.value).put("code", code.value),
    )
    // getBoolean throws when the key is absent, so verified keeps its old value in that case.
    verified.value = response.getBoolean("verified")
}
