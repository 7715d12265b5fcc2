package com.example.ui.screens

/* ---------- Saved vehicle entry (on-device, max 6) ---------- */

data class SavedVehicle(
    val number: String,     // vehicle number
    val billerId: String,
    val bankName: String,
    val mobile: String      // mobile no used for that saved vehicle
)
