package com.example.model

import kotlinx.serialization.Serializable

/**
 * The session token and the signed-in user, as auth/firebase-login returns them.
 */
@Serializable
data class AuthResponse(
    val token: String,
    val user: User
)
