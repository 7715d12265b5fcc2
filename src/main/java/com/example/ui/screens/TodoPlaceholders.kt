package com.example.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

@Composable fun RowScope.BuyFastagTile(navController: NavController) { TODO() }
@Composable fun RowScope.FastagStatusTile(navController: NavController) { TODO() }
@Composable fun RowScope.ENoticeTile(navController: NavController) { TODO() }
@Composable fun RowScope.RcServicesTile(navController: NavController) { TODO() }
@Composable fun RowScope.DlTile(navController: NavController) { TODO() }
@Composable fun RowScope.ApTile(navController: NavController) { TODO() }
@Composable fun RowScope.PanTile(navController: NavController) { TODO() }
@Composable fun RowScope.VoterTile(navController: NavController) { TODO() }
@Composable fun BillerLogo(name: String, size: Dp = 40.dp) { TODO() }
@Composable fun ProcessingOverlay(visible: Boolean, service: String, action: String) { TODO() }
@Composable fun DlFeeCards(loaded: Boolean, fee: String?) { TODO() }
@Composable fun RecentRechargesSection(onPick: (RecentRecharge) -> Unit) { TODO() }
fun shareResultText(ctx: Context, title: String, text: String) { TODO() }
fun saveResultPdf(ctx: Context, title: String, text: String) { TODO() }
fun findPaymentActivity(ctx: Context): Activity? = TODO()
