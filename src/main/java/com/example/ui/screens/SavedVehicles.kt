/*
 * Shows the saved vehicles as cards, each with a Pay button that starts a payment for that vehicle
 * and a remove button that deletes it. The list is read once from SavedVehicleStore into Compose
 * state. Removing a vehicle writes to the store and then reloads, so the state matches what the
 * store holds. Paying does not pass the vehicle number in the route; it leaves the number in
 * SavedVehicleStore.pending.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.navigation.Screen

@Composable
fun SavedVehiclesSection(
    navController: NavController) {

    val context = LocalContext.current
    
    // remember keeps the loaded list across recompositions, so load runs only when this composable
    // enters composition. Changes made to the store elsewhere are not shown until this state is
    // reassigned.
    var savedVehicles by remember { mutableStateOf(SavedVehicleStore.load(context)) }

    // With no saved vehicles the section emits nothing, not even the header or the divider.
    if (savedVehicles.isEmpty()) return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // This code does not cap the list, so more than MAX entries would show, for example, "7/6".
        Text(
            "Saved Vehicles (${savedVehicles.size}/${SavedVehicleStore.MAX})",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            fontWeight = FontWeight.Bold
        )

        // Cards follow the order that load returns; nothing here sorts them.
        savedVehicles.forEach { vehicle ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
            ) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {

                    // A blank bank name falls back to "FASTag" only for the logo; the text below
                    // still shows the blank name.
                    BillerLogo(
                        vehicle.bankName.ifBlank { "FASTag" }
                    )
                    Spacer(Modifier.width(12.dp))

                    // weight(1f) gives this column the width left over after the logo, the Pay
                    // button and the 40 dp remove button, so a long number is cut to one line
                    // instead of pushing the buttons aside.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(vehicle.number,
                             style = MaterialTheme.typography.titleMedium,
                             fontWeight = FontWeight.Bold,
                             maxLines = 1)
                        Text(vehicle.bankName,
                             style = MaterialTheme.typography.bodySmall,
                             maxLines = 2)
                    }
                    // pending is written before navigate, so it already holds this vehicle's
                    // number when the form route opens; the route carries only billerId.
                    Button(
                        onClick = {
                            SavedVehicleStore.pending = vehicle.number

                            navController.navigate(Screen.BillerForm.createRoute(vehicle.billerId))
                        },
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                                
                    ) { Text("Pay") }

                    // The list is reloaded from the store rather than filtered in memory. If this
                    // was the last vehicle, the empty check above hides the whole section on the
                    // next recomposition.
                    TextButton(
                        onClick = {
                            SavedVehicleStore.remove(context, vehicle.number)
                            savedVehicles = SavedVehicleStore.load(context)
                        },
                        modifier = Modifier.width(40.dp),
                        contentPadding = PaddingValues(0.dp)
                    ) { Text("✕") }
                }
            }
        }
        
        HorizontalDivider(modifier = Modifier.padding(top = 8.dp))
    }
}
