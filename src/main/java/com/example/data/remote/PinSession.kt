package com.example.data.remote

/**
 * Transient in-memory mPIN holder. The entered mPIN rides out as the `X-MPIN`
 * header on the next matching POST, then self-clears. Never persisted.
 */
object PinSession {
    @Volatile private var pin: String? = null
    @Volatile private var expiresAt: Long = 0L

    fun set(p: String) {
        pin = p
        // Valid for 60 s (60_000 ms) after entry.
        expiresAt = System.currentTimeMillis() + 60_000
    }

    /** Returns the pin once for matching POSTs and clears it. */
    fun take(path: String, method: String): String? {
        // GETs and non-matching POSTs leave the pin in place for a later matching POST.
        if (method != "POST") return null
        val moneyMoving = path.endsWith("/recharge/create") ||
                path.endsWith("/bbps/pay") ||
                path.endsWith("/lookup") ||
                path.endsWith("/check") ||
                path.endsWith("/withdraw/request")
        if (!moneyMoving) return null
        val p = pin ?: return null
        // A stale pin is cleared rather than sent.
        if (System.currentTimeMillis() > expiresAt) { pin = null; return null }
        pin = null       // single use
        return p
    }
}
