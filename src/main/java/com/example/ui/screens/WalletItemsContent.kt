/*
 * Renders the ledger entry at the given index as a card showing a title, signed amount, type and
 * status, opening-to-closing balance, an optional reference and a formatted creation time. Every
 * value is derived from the entry on each call, and only the list is stored.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.model.WalletLedgerEntry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class WalletItemsContent(
    private val items: List<WalletLedgerEntry>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // An index outside items throws IndexOutOfBoundsException, so callers must index this same
        // list.
        val entry = items.get(index)
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                // A null, empty or whitespace-only description falls back to the entry type.
                val title: String = entry.description?.takeIf { it.isNotBlank() } ?: entry.type
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium
                )
                val sign: String =
                    if (entry.type.equals("DEBIT", ignoreCase = true)) "\u2212" else "+"
                // Locale.US forces a dot separator and two decimals, so 1234.5 becomes "1234.50"
                // whatever the device locale.
                val amount: String = String.format(Locale.US, "%.2f", entry.amount)
                Text(
                    String.format(
                        "%s\u20b9%s",
                        sign,
                        amount
                    ),
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    String.format(
                        "Type: %s \u2022 Status: %s",
                        entry.type,
                        entry.status
                    )
                )
                val before: String =
                    String.format(Locale.US, "%.2f", entry.openingBalance)
                val after: String = String.format(Locale.US, "%.2f", entry.closingBalance)
                Text(String.format("Balance: \u20b9%s \u2192 \u20b9%s", before, after))
                // A null or blank reference falls back to transactionId; if that is null too, the
                // row is left out.
                val reference: String? =
                    if (entry.reference.isNullOrBlank()) entry.transactionId else entry.reference
                if (reference != null) Text(String.format(
                    "Reference: %s",
                    reference
                )
                )
                // Falls back to the raw timestamp when it can't be parsed
                val dateText: String = try {
                    val createdAt = entry.createdAt
                    val parsed: Date? =
                        if (createdAt != null)
                            // Expects ISO-8601 with milliseconds and a zone designator; input
                            // without milliseconds throws ParseException and reaches the catch
                            // branch.
                            SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ss.SSSX",
                                Locale.US
                            ).parse(createdAt)
                        else
                            null
                    if (parsed != null)
                        // Uses the device's default locale and time zone, with a 12-hour clock and
                        // AM/PM marker.
                        SimpleDateFormat(
                            "dd MMM yyyy, hh:mm a",
                            Locale.getDefault()
                        ).format(parsed)
                    else
                        createdAt?.replace("T", " ")?.take(19) ?: "Date unavailable"
                } catch (e: Exception) {
                    // Same fallback as the else branch: 'T' becomes a space and the text is cut to
                    // 19 characters, dropping milliseconds and zone.
                    entry.createdAt?.replace("T", " ")?.take(19) ?: "Date unavailable"
                }
                Text(dateText)
            }
        }
    }
}
