/*
 * Holds one saved recharge; ts is the save time in milliseconds.
 */
package com.example.ui.screens

data class RecentRecharge(
    val number: String,
    val opName: String,
    val circleSlug: String,
    val circleName: String,
    val amount: Int,
    val ts: Long,
)
