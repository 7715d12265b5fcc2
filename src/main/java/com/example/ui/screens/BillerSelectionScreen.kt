package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.data.remote.NetworkModule
import com.example.model.Biller
import com.example.navigation.Screen

@Composable
fun BillerSelectionScreen(navController: NavController, categoryId: String) {
    var billers by remember { mutableStateOf<List<Biller>>(emptyList()) }
    // Shown above the list: loading, then an error or empty note, or nothing.
    var note by remember { mutableStateOf<String?>("Loading...") }

    LaunchedEffect(categoryId) {
        note = try {
            val r = NetworkModule.apiService.getBillers(categoryId)
            val list = if (r.isSuccessful) r.body()?.data else null
            billers = list.orEmpty()
            when {
                list == null -> "Billers load nahi hue (${r.code()})"
                list.isEmpty() -> "Is category me abhi koi biller nahi hai"
                else -> null
            }
        } catch (e: Exception) { "Network error. Dobara try karo." }
    }

    PickListScreen(navController, "Select Biller", note, billers, { it.name }, logo = true) {
        navController.navigate(Screen.BillerForm.createRoute(it.opid))
    }
}

/** A titled list with a back arrow; [note] shows above it (loading, an error or an empty list). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun <T> PickListScreen(
    navController: NavController, title: String, note: String?, items: List<T>,
    name: (T) -> String, logo: Boolean = false, onPick: (T) -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                })
        }
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            note?.let { item { Text(it) } }
            items(items) { item ->
                Card(modifier = Modifier.fillMaxWidth().clickable { onPick(item) }) {
                    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        if (logo) {
                            BillerLogo(name(item))
                            Spacer(Modifier.width(12.dp))
                        }
                        Text(name(item), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Spacer(Modifier.width(8.dp))
                        Text("›", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
