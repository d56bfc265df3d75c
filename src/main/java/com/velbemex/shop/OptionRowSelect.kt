/*
 * Row click handler that writes value under id, so the last tap for an id wins.
 */
package com.velbemex.shop

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class OptionRowSelect(
    private val selections: SnapshotStateMap<String, String>,
    private val id: String,
    private val value: String,
) : Function0<Unit> {
    override fun invoke() {
        selections[id] = value
    }
}
