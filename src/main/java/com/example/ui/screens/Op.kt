package com.example.ui.screens

/**
 * File-private; equality and hashing compare id and name.
 */
private data class Op(val id: Int, val name: String)
