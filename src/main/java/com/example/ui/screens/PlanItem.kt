package com.example.ui.screens

/**
 * File-private; equality compares all four fields.
 */
private data class PlanItem(val amount: Int, val validity: String, val desc: String, val label: String)
