/*
 * Stateless Compose pieces for an ID-check form screen: a logo bar, a header card built from a
 * caller-supplied icon, title and subtitle, and a pair of fee cards. None of them keeps state. The
 * caller passes in the loading flag and the fee text, and recomposition redraws the cards when
 * those change. The logo bar sets no background, so its white title needs a dark surface from the
 * caller to be readable.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R

@Composable
fun DtLogoBar() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(
            painter = painterResource(R.drawable.digitoll_logo_new),
            contentDescription = "DigiToll",
            modifier = Modifier
                .size(30.dp)
                .clip(RoundedCornerShape(8.dp))
        )
        // The two leading spaces in the string make the gap between logo and name, so no Spacer is
        // used.
        Text("  DigiToll", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun IdFormHeader(iconRes: Int, title: String, sub: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFFE3EEFF), RoundedCornerShape(18.dp))
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = title,
            modifier = Modifier.size(84.dp)
        )
        Spacer(Modifier.height(8.dp))
        Text(title, color = Color(0xFF0A1F44), fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(sub, color = Color(0xFF3A4660), fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

@Composable
fun IdFeeCards(loaded: Boolean, fee: String?) {
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFFFFF1DE), RoundedCornerShape(14.dp))
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier
                    .size(32.dp)
                    .background(Color(0xFFF59E0B), CircleShape),
                contentAlignment = Alignment.Center
            ) { Text("₹", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
            // Traced cases: loaded=false shows the loading text even when fee is set. loaded=true
            // with fee "10" shows "Fees: ₹10 per check". loaded=true with fee null shows the
            // unavailable message. The fee string is inserted as given, with no formatting.
            val priceText = when {
                !loaded -> "Loading price..."
                fee != null -> "Fees: ₹$fee per check"
                else -> "This service is currently unavailable."
            }
            Text(priceText, modifier = Modifier.padding(start = 12.dp), color = Color(0xFF0A1F44), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(10.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFFE3EEFF), RoundedCornerShape(14.dp))
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                Modifier
                    .size(24.dp)
                    .background(Color(0xFF1565D8), CircleShape),
                contentAlignment = Alignment.Center
            ) { Text("i", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
            Column {
                // Both bullets are fixed text and do not read fee or loaded. Nothing in these
                // composables carries out the refund or blocking they describe.
                Text("• No response or incorrect number: the fee is refunded to your wallet.", color = Color(0xFF1F2A44), fontSize = 12.sp, lineHeight = 16.sp)
                Text("• 3 incorrect numbers in a row: access is blocked for 30 minutes.", color = Color(0xFF1F2A44), fontSize = 12.sp, lineHeight = 16.sp)
            }
        }
    }
}
