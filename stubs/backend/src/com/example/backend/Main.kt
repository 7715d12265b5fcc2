// Stands in for the app's backend (for development and tests): runs the stand-in until killed.
package com.example.backend

fun main() {
    val port = Integer.getInteger("backend.port", 8080)
    val host = System.getProperty("backend.host") ?: "127.0.0.1"
    val backend = Backend.start(port, host)
    println("Backend stand-in: ${backend.baseUrl} (PDFs on https port ${backend.httpsPort})")
    Thread.currentThread().join()
}
