package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.navigation.Screen
import org.json.JSONObject

// This part of the file holds the small content blocks of the withdraw
// screen: the balance card, the pending payout details, the KYC notice and
// the navigation and reset actions.
// Members declared in other parts and used here:
//   private fun wdMoney(d: Double): String
//   private fun setStepValue(state: MutableState<Int>, i: Int)
//   private fun getCounter(state: MutableState<Int>): Int
//   private fun setCounter(state: MutableState<Int>, i: Int)
//   private fun getBalance(state: MutableState<Double>): Double
//   private fun setAmountText(state: MutableState<String>, s: String)

fun incrementCount(state: MutableState<Int>) {
    // The count wraps from Int.MAX_VALUE to Int.MIN_VALUE on overflow.
    setCounter(state, getCounter(state) + 1)
}

@Composable
fun walletBalanceContent(state: MutableState<Double>) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = {
            Text("Wallet balance", color = Color.Gray, fontSize = 13.sp)
            Text(
                "\u20b9" + wdMoney(getBalance(state)),
                color = Color(0xFF0B57D0),
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
        },
    )
}

@Composable
fun pendingPayoutContent(payout: JSONObject) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
        content = {
            Text("Your request is in progress", fontWeight = FontWeight.Bold)
            Text("Amount: \u20b9" + wdMoney(payout.optDouble("amount", 0.0)))
            Text(
                if (payout.optString("payoutType") == "UPI") {
                    "UPI: " + payout.optString("upiId")
                } else {
                    "Bank account: ****" + payout.optString("accountLast4")
                }
            )
            Text("Status: Pending (money arrives within 7 working days)")
        },
    )
}

@Composable
fun kycNoticeContent(controller: NavController) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
        content = {
            Text(
                "Complete KYC first. Withdrawal is not possible without KYC.",
                color = Color(0xFFDC2626),
                fontWeight = FontWeight.Bold,
            )
            Button(onClick = remember(controller) { { navigateToProfile(controller) } }) {
                Text("Go to Profile")
            }
        },
    )
}

fun navigateToProfile(controller: NavController) {
    controller.navigate(Screen.Profile.route)
}

/**
 * Clears the entered amount and sends the flow back to step 1.
 */
fun resetAmountAndStep(state: MutableState<String>, state1: MutableState<Int>) {
    setAmountText(state, "")
    setStepValue(state1, 1)
}
