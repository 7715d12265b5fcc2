/*
 * Serializable category value; its icon URL may be omitted and then defaults to null.
 */
package com.example.model

import kotlinx.serialization.Serializable

@Serializable
data class ServiceCategory(val id: String, val name: String, val iconUrl: String? = null)
