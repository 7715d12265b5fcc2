/*
 * Supplies null as the content type for every ledger entry.
 */
package com.example.ui.screens

import com.example.model.WalletLedgerEntry

internal object WalletItemsDefaultContentType : Function1<WalletLedgerEntry, Any?> {
    override fun invoke(p1: WalletLedgerEntry): Any? {
        return null
    }
}
