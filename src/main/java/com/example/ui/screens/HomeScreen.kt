package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.data.HomeRepository
import com.example.navigation.Screen
import com.example.viewmodel.HomeUiState
import com.example.viewmodel.HomeViewModel
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(navController: NavController) {
    val vm: HomeViewModel = viewModel { HomeViewModel(HomeRepository()) }
    val state by vm.uiState.collectAsState()
    // Loads each time Home is shown, so a balance spent elsewhere is fresh on return.
    LaunchedEffect(Unit) { vm.loadDashboardData() }

    Scaffold(
        topBar = { TopAppBar(title = { DtLogoBar() }, colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF0B3FA8))) },
        bottomBar = { HomeBottomBar(navController) }
    ) { padding ->
        when (val s = state) {
            HomeUiState.Loading -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            is HomeUiState.Error -> Column(
                Modifier.fillMaxSize().padding(padding).padding(24.dp),
                verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(s.message, color = Color(0xFFE53935), textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                Button(onClick = { vm.loadDashboardData() }) { Text("Retry") }
            }
            is HomeUiState.Success -> Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
                val hidden = BalanceVisibility.hidden.value
                Surface(Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 12.dp), shape = RoundedCornerShape(20.dp), color = Color(0xFF1E5BFF)) {
                    Row(Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Wallet Balance", color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
                            Text(if (hidden) "\u20b9 ****" else String.format(Locale.US, "\u20b9%.2f", s.walletBalance), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                        }
                        IconButton(onClick = { BalanceVisibility.hidden.value = !hidden }) {
                            Icon(if (hidden) Icons.Default.VisibilityOff else Icons.Default.Visibility, if (hidden) "Show balance" else "Hide balance", tint = Color.White)
                        }
                    }
                }
                QuickActionsV2(navController)
                ServiceSectionsV2(s.categories, navController)
                TextButton(onClick = { navController.navigate(Screen.BBPSCategories.route) }, modifier = Modifier.align(Alignment.End).padding(horizontal = 12.dp)) { Text("View all bill payments") }
                SavedVehiclesSection(navController)
            }
        }
    }
}
