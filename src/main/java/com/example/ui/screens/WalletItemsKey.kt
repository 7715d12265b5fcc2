/*
 * Turns a per-entry key function into an index-based one; an index outside items throws.
 */
package com.example.ui.screens

import com.example.model.WalletLedgerEntry

internal class WalletItemsKey(
    private val key: Function1<WalletLedgerEntry, Any?>,
    private val items: List<WalletLedgerEntry>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return key(items.get(p1))
    }
}
