/*
 * Click handler that records value as the chosen option for id in the shared map, replacing any
 * earlier choice.
 */
package com.velbemex.shop

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class OptionRadioSelect(
    private val selections: SnapshotStateMap<String, String>,
    private val id: String,
    private val value: String,
) : Function0<Unit> {
    override fun invoke() {
        selections[id] = value
    }
}
