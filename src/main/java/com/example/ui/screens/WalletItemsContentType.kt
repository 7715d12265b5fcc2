/*
 * Turns a per-entry content-type function into an index-based one by looking up that position in
 * items.
 */
package com.example.ui.screens

import com.example.model.WalletLedgerEntry

internal class WalletItemsContentType(
    private val contentType: Function1<WalletLedgerEntry, Any?>,
    private val items: List<WalletLedgerEntry>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType(items.get(p1))
    }
}
