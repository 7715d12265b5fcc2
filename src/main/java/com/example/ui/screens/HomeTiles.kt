package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

// PLACEHOLDERS (to be written)
@Composable fun RowScope.BuyFastagTile(navController: NavController) { TODO() }
@Composable fun RowScope.FastagStatusTile(navController: NavController) { TODO() }
@Composable fun RowScope.ENoticeTile(navController: NavController) { TODO() }
@Composable fun RowScope.RcServicesTile(navController: NavController) { TODO() }
@Composable fun RowScope.DlTile(navController: NavController) { TODO() }
@Composable fun RowScope.ApTile(navController: NavController) { TODO() }
@Composable fun RowScope.PanTile(navController: NavController) { TODO() }
@Composable fun RowScope.VoterTile(navController: NavController) { TODO() }
