package com.example.ui.screens

/**
 * Equality and hashing compare id and name.
 */
internal data class Op(val id: Int, val name: String)
