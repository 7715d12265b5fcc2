/*
 * Renders two Compose building blocks for a vehicle-check form screen: a header card that shows an
 * image, a title, a coloured tag chip and a description, and a pair of info cards that show the
 * fee state and a fixed refund and lockout notice. Neither composable holds state. Callers pass in
 * all values, and the price card picks its message from the priceReady flag and the nullable
 * price.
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The color argument goes straight to Color(Long), which reads it as 0xAARRGGBB, so the caller
 * must include the alpha byte or the tag background comes out transparent.
 */
@Composable
fun RcFormHeader(imageRes: Int, title: String, tag: String, desc: String, color: Long) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFFE3EEFF), RoundedCornerShape(18.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title doubles as the image's content description, so screen readers announce the
        // title for the picture.
        Image(painterResource(imageRes), title, Modifier.size(68.dp))
        Column(Modifier.padding(start = 14.dp)) {
            Text(title, color = Color(0xFF0A1F44), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // Modifier order matters here: the outer vertical padding spaces the chip from its
            // neighbours, the background is drawn next, and the inner padding sits inside the
            // coloured rounded shape around the tag text.
            Box(
                Modifier
                    .padding(vertical = 4.dp)
                    .background(Color(color), RoundedCornerShape(12.dp))
                    .padding(horizontal = 10.dp, vertical = 3.dp)
            ) {
                Text(tag, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            Text(desc, color = Color(0xFF3A4660), fontSize = 12.sp)
        }
    }
}

@Composable
fun RcInfoCards(priceReady: Boolean, price: String?, sub: String) {
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFFE3EEFF), RoundedCornerShape(14.dp))
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier
                    .size(32.dp)
                    .background(Color(0xFF1565D8), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text("₹", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.padding(start = 12.dp)) {
                // A false priceReady wins over everything else. With priceReady true and price
                // "49" the text reads "Fee: ₹49 per check". With priceReady true and price null it
                // falls to the unavailable message.
                val priceText = when {
                    !priceReady -> "Loading price..."
                    price != null -> "Fee: ₹$price per check"
                    else -> "This service is currently unavailable."
                }
                Text(priceText, color = Color(0xFF0A1F44), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // The sub line depends only on whether price is non-null and ignores priceReady.
                if (price != null) {
                    Text(sub, color = Color(0xFF3A4660), fontSize = 12.sp)
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // This warning card takes no parameters, and spacedBy puts 10dp between the icon and the
        // wrapping message.
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFFFFE4E4), RoundedCornerShape(14.dp))
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("⚠️", fontSize = 20.sp)
            Text(
                "If no record is found, the fee will be refunded. After 3 incorrect vehicle numbers, access is blocked for 30 minutes.",
                color = Color(0xFFC62828),
                fontSize = 12.sp,
                lineHeight = 16.sp
            )
        }
    }
}
