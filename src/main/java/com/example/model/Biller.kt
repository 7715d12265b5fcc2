/*
 * Serializable biller record pairing identifiers and service with a bill-fetch capability flag.
 */
package com.example.model

import kotlinx.serialization.Serializable

@Serializable
data class Biller(
    val opid: String,
    val name: String,
    val service: String,
    val billFetchSupported: Boolean
)
