package com.example.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavController
import com.example.data.remote.NetworkModule
import com.example.model.ServiceCategory
import com.example.navigation.Screen

@Composable
fun BBPSCategoriesScreen(navController: NavController) {
    var categories by remember { mutableStateOf<List<ServiceCategory>>(emptyList()) }
    // Shown above the list: loading, then an error or empty note, or nothing.
    var note by remember { mutableStateOf<String?>("Loading...") }

    LaunchedEffect(Unit) {
        note = try {
            val r = NetworkModule.apiService.getCategories()
            val list = if (r.isSuccessful) r.body()?.data else null
            categories = list.orEmpty()
            when {
                list == null -> "Categories load nahi hui (${r.code()})"
                list.isEmpty() -> "Abhi koi category nahi hai"
                else -> null
            }
        } catch (e: Exception) { "Network error. Dobara try karo." }
    }

    // Routed as Home's category tiles route them: the recharges to their screens.
    PickListScreen(navController, "Bill Payments", note, categories, { it.name }) {
        val n = it.name.lowercase()
        navController.navigate(when {
            n.contains("mobile") || (n.contains("prepaid") && !n.contains("meter")) -> Screen.Recharge.createRoute("prepaid")
            n == "dth" -> Screen.Recharge.createRoute("dth")
            else -> Screen.BillerSelection.createRoute(it.id)
        })
    }
}
