package com.example.model

import kotlinx.serialization.Serializable

/**
 * The envelope of most replies. data is null when the call failed or returned nothing.
 */
@Serializable
data class ApiResponse<T>(
    val success: Boolean = false,
    val message: String? = null,
    val data: T? = null
)
