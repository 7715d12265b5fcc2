/*
 * Builds the home screen's service grid and its rows of entry points in Compose. Category names
 * are matched by lowercase keyword against fixed tables: iconFor picks each tile's drawable, and
 * sectionOf gives each category a section index that ServiceSectionsV2 filters on.
 * ServiceSectionsV2 lays the categories out four per row, puts DocsSection ahead of the second
 * section, and pads the last transport row with extra tiles or spacers. QuickActionsV2 and
 * HomeBottomBar either navigate through the passed NavController or show a short toast.
 */
package com.example.ui.screens

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.R
import com.example.model.ServiceCategory
import com.example.navigation.Screen

// Category name keyword -> drawable icon
private val iconPairs: List<Pair<String, Int>> = listOf(
        "fastag" to R.drawable.ic_fastag,
        "ncmc" to R.drawable.ic_ncmc,
        "challan" to R.drawable.ic_echallan,
        "fleet" to R.drawable.ic_fleet,
        "postpaid" to R.drawable.ic_postpaid,
        "mobile" to R.drawable.ic_postpaid,
        "electric" to R.drawable.ic_electricity,
        "cylinder" to R.drawable.ic_gascyl,
        "lpg" to R.drawable.ic_gascyl,
        "gas" to R.drawable.ic_gas,
        "water" to R.drawable.ic_water,
        "landline" to R.drawable.ic_landline,
        "broadband" to R.drawable.ic_broadband,
        "cable" to R.drawable.ic_cabletv,
        "dth" to R.drawable.ic_cabletv,
        "prepaid" to R.drawable.ic_prepaid,
        "credit" to R.drawable.ic_creditcard,
        "loan" to R.drawable.ic_loan,
        "insurance" to R.drawable.ic_insurance,
        "education" to R.drawable.ic_education,
        "housing" to R.drawable.ic_housing,
        "tax" to R.drawable.ic_mtaxes,
        "municipal" to R.drawable.ic_mservices,
        "club" to R.drawable.ic_clubs,
        "subscription" to R.drawable.ic_subscription,
        "donation" to R.drawable.ic_donation,
        "agent" to R.drawable.ic_agent,
        "rent" to R.drawable.ic_rental,
        "nps" to R.drawable.ic_nps,
        "pension" to R.drawable.ic_nps
)
/**
 * Returns the drawable for a category tile by matching the lowercased name against the keyword
 * table, with a fixed fallback.
 */
private fun iconFor(name: String): Int {
    val lower = name.lowercase()
    // Only the start of the name is tested for "ev", because a contains check would match names
    // that merely have those two letters inside a word. This test runs before the table is
    // consulted.
    if (lower.startsWith("ev")) return R.drawable.ic_ev
    // The first keyword in list order wins, so "cylinder" and "lpg" sit before "gas". For example,
    // "LPG Gas Cylinder" hits "cylinder" and gets ic_gascyl, while "Piped Gas" only matches "gas".
    // A name that matches no keyword gets ic_subscription.
    return iconPairs.firstOrNull { lower.contains(it.first) }
            ?.second ?: R.drawable.ic_subscription
}

// Classify a category into one of 3 sections by name keywords
private fun sectionOf(name: String): Int {
    // Section indexes line up with the title and color lists in ServiceSectionsV2: 0 is transport,
    // 1 is essential services and 2 is payments and community.
    val n = name.lowercase()
    // Cases are tried from top to bottom, so a transport keyword beats a section-2 keyword: "Fleet
    // Insurance" lands in 0. A name that matches nothing, such as "Electricity", falls through to
    // 1.
    return when {
        n.startsWith("ev") -> 0
        listOf("fastag", "ncmc", "challan", "fleet").any { n.contains(it) } -> 0
        listOf("insurance", "education", "housing", "municipal", "club", "subscription", "donation", "agent", "rent", "nps", "pension")
                .any { n.contains(it) } -> 2
        else -> 1
    }
}

// ─── Quick-action chips ─────────────────────────────────────────────────────

@Composable
fun QuickActionsV2(navController: NavController) {
    val context = LocalContext.current
    // Chip is a local data class, visible only inside this composable.
    data class Chip(val title: String, val drawable: Int, val sub: String)
    val items = listOf(
            Chip("Wallet", R.drawable.ic_wallet, "View Balance")
    )
    Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
    ) {
        /**
         * Each chip gets weight 1f, so chips split the row width evenly, and a single chip fills
         * the whole row.
         */
        items.forEach { chip ->
            Surface(
                    modifier = Modifier.weight(1f)
                    .clickable { 
                        // Routing goes by the chip's title string. Any title other than "Wallet"
                        // only shows a toast.
                        if (chip.title == "Wallet") {
                            navController.navigate(Screen.Wallet.route)
                        } else {
                            Toast.makeText(context, "${chip.title} - Coming soon", Toast.LENGTH_SHORT).show()
                        }
                    }, 
                    shape = RoundedCornerShape(16.dp),
                    color = Color(0xFFF1F5FF), 
                    shadowElevation = 1.dp
            ) {
                Column(
                        modifier = Modifier.padding(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(painter = painterResource(chip.drawable), contentDescription = chip.title, modifier = Modifier.size(44.dp))
                    Text(chip.title, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    Text(chip.sub, fontSize = 9.sp, color = Color.Gray, maxLines = 1)
                }
            }
        }
    }
}

// ─── Sections ───────────────────────────────────────────────────────────────

@Composable
fun ServiceSectionsV2(categories: List<ServiceCategory>, navController: NavController) {
    val sectionTitles = listOf(
            "Transport & Others",
            "Essential Services",
            "Payments & Community"
    )
    val sectionColors = listOf(
            Color(0xFF263238), Color(0xFFE53935), Color(0xFF2E7D32)
    )

    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), horizontalAlignment = Alignment.Start) {
        // The loop order sets the screen order: transport first, then Docs & Others, then
        // essential services.
        for (sec in 0..2) {
            if (sec == 1) DocsSection(navController)
            // The third section is not rendered
            if (sec == 2) continue
            val title = sectionTitles[sec]
            // Besides matching the section index, the filter drops names with these phrases, so
            // those categories never become grid tiles even though sectionOf gives them a section.
            val items = categories.filter { cat ->
                val n = cat.name.lowercase()
                sectionOf(cat.name) == sec &&
                        !n.contains("ev recharge") && !n.contains("fleet card") && !n.contains("ncmc") &&
                        !n.contains("loan repay") && !n.contains("prepaid meter") && !n.contains("challan")
            }
            // A section with no matching categories is skipped completely, header included. This
            // also means items is non-empty below, so items.last() cannot throw.
            if (items.isEmpty()) continue
            Surface(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                shape = RoundedCornerShape(16.dp),
                color = sectionColors[sec].copy(alpha = 0.08f)
            ) {
                Column(horizontalAlignment = Alignment.Start) {
                    // With 4 or 8 transport categories, the remainder term is (4 - 0) % 4 = 0, so
                    // no extras are counted. That matches the tile code below, which adds extras
                    // only into free slots of the last row.
                    Surface(modifier = Modifier.fillMaxWidth(), color = sectionColors[sec]) {
                        // The transport count adds the extra tiles that fit in the last row's free
                        // slots (at most 3); with 5 categories the header reads "Transport &
                        // Others (8)".
                        Text(
                            "$title (${items.size + if (title.startsWith("Transport")) minOf(3, (4 - items.size % 4) % 4) else 0})",
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                            color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold
                        )
                    }
                        Column(modifier = Modifier.padding(6.dp)) {
                        // chunked(4) gives rows of at most four categories. Only the last row can
                        // be shorter, and no row is empty, so rowItems.last() is safe.
                        items.chunked(4).forEach { rowItems ->
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                // Each category tile takes weight 1f, so it fills a quarter of the
                                // row. The spacers added after the loop stop a short row from
                                // stretching its tiles wider.
                                rowItems.forEach { cat ->
                                     Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                                         Column(
                                         modifier = Modifier.width(76.dp).clickable {
                                                 // The name checks run in order. "Mobile Postpaid"
                                                 // contains "mobile", so it also opens the prepaid
                                                 // recharge route, and a name with both "prepaid" and
                                                 // "meter" skips that branch.
                                                 val n = cat.name.lowercase()
                                                 if (n.contains("mobile") || (n.contains("prepaid") && !n.contains("meter"))) {
                                                     navController.navigate(Screen.Recharge.createRoute("prepaid"))
                                                 } else if (n == "dth") {
                                                     // This is an exact match on the whole lowercased
                                                     // name. A category named "DTH Recharge" falls
                                                     // through to biller selection.
                                                     navController.navigate(Screen.Recharge.createRoute("dth"))
                                                 } else {
                                                     // Every other category opens biller selection keyed
                                                     // by its id.
                                                     navController.navigate(Screen.BillerSelection.createRoute(cat.id))
                                                 }
                                             }.padding(vertical = 4.dp),
                                         horizontalAlignment = Alignment.CenterHorizontally
                                     ) {
                                            Image(
                                            painter = painterResource(iconFor(cat.name)),
                                            contentDescription = cat.name,
                                            modifier = Modifier.size(46.dp)
                                        )
                                            // Only a name equal to "FASTag", ignoring case, is
                                            // relabeled. Longer names containing it are shown
                                            // unchanged.
                                            Text(
                                             text = if (cat.name.equals("FASTag", ignoreCase = true)) "FASTag Recharge" else cat.name,
                                            modifier = Modifier.padding(top = 4.dp),
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.Medium,
                                            textAlign = TextAlign.Center,
                                            lineHeight = 13.sp,
                                            maxLines = 2
                                         )
                                     }
                                     }
                                }
                                // Free slots in the last transport row take the extra tiles, the rest stay empty
                                val remaining = 4 - rowItems.size
                                // filled counts the extra tiles placed in this row. The three
                                // checks share one condition, so extras go in a fixed order (buy,
                                // status, notice) until the free slots run out.
                                var filled = 0
                                // rowItems.last() == items.last() picks out the final chunk. With
                                // 6 transport items, the last row holds 2 and remaining is 2, so
                                // BuyFastagTile and FastagStatusTile are added, ENoticeTile is
                                // left out, and spacersNeeded is 0.
                                if (filled < remaining && title.startsWith("Transport") && rowItems.last() == items.last()) {
                                    BuyFastagTile(navController); filled++
                                }
                                if (filled < remaining && title.startsWith("Transport") && rowItems.last() == items.last()) {
                                    FastagStatusTile(navController); filled++
                                }
                                if (filled < remaining && title.startsWith("Transport") && rowItems.last() == items.last()) {
                                    ENoticeTile(navController); filled++
                                }
                                // Slots still free after the extras, and every free slot in a
                                // non-transport row, become weighted spacers.
                                val spacersNeeded = remaining - filled
                                repeat(spacersNeeded) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders a fixed section that takes no category data: a header and two rows of hard-coded tiles,
 * each given the NavController.
 */
@Composable
fun DocsSection(navController: NavController) {
    val dark = Color(0xFF1565C0)
    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                shape = RoundedCornerShape(16.dp),
        color = dark.copy(alpha = 0.08f)
    ) {
        Column(horizontalAlignment = Alignment.Start) {
            Surface(modifier = Modifier.fillMaxWidth(), color = dark) {
                Text(
                    "Docs & Others",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                    color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold
                )
            }
                                     Column(modifier = Modifier.padding(6.dp), horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The first row holds four tiles, so it fills every slot.
                RcServicesTile(navController)
                DlTile(navController)
                AadhaarPanTile(navController)
                PanTile(navController)
            }
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                VoterTile(navController)
                UpiTile(navController)
                // Two spacers fill out the row so it keeps four equal-weight slots, like the row
                // above.
                repeat(2) { Spacer(Modifier.weight(1f)) }
            }
        }
        }
    }
}

// ─── Bottom nav ─────────────────────────────────────────────────────────────

@Composable
fun HomeBottomBar(navController: NavController) {
    // The context is read during composition so the Offers click handler can show a toast later.
    val context = LocalContext.current
    NavigationBar {
        // Home is hard-coded as selected and its click does nothing, so this bar only reflects the
        // right state when it is shown on the home screen.
        NavigationBarItem(
                selected = true, 
                onClick = { /* Already Home */ },
                icon = { Icon(Icons.Default.Home, null) }, 
                label = { Text("Home") }
        )
        // History and Profile navigate by route. Offers, below, only shows a toast.
        NavigationBarItem(
                selected = false, 
                onClick = { navController.navigate(Screen.History.route) },
                icon = { Icon(Icons.Default.History, null) }, 
                label = { Text("History") }
        )
        // Offers has no destination here; tapping it shows a short "Coming soon" toast and the
        // selected item stays on Home.
        NavigationBarItem(
                selected = false, 
                onClick = { Toast.makeText(context, "Offers: Coming soon", Toast.LENGTH_SHORT).show() },
                icon = { Icon(Icons.Default.LocalOffer, null) }, 
                label = { Text("Offers") }
        )
        NavigationBarItem(
                selected = false, 
                onClick = { navController.navigate(Screen.Profile.route) },
                icon = { Icon(Icons.Default.Person, null) }, 
                label = { Text("Profile") }
        )
    }
}
