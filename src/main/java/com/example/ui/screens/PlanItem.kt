package com.example.ui.screens

/**
 * Equality compares all four fields.
 */
internal data class PlanItem(val amount: Int, val validity: String, val desc: String, val label: String)
