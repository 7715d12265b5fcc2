// Stands in for the app's backend (for development and tests): wallet withdrawal ("Withdraw / Close
// Wallet") with its multipart request.
package com.example.backend

internal class Part(val name: String, val filename: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8).trim()
}

private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
    outer@ for (i in from..hay.size - needle.size) {
        for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}

/** Splits a multipart/form-data body into its parts. */
internal fun parseMultipart(contentType: String, body: ByteArray): List<Part> {
    val boundary = contentType.split(';').map { it.trim() }
        .firstOrNull { it.startsWith("boundary=", ignoreCase = true) }
        ?.substringAfter('=')?.trim('"')
        ?: throw ApiError(400, "Expected multipart/form-data")
    val delim = "--$boundary".toByteArray(Charsets.ISO_8859_1)
    val crlf2 = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
    val parts = mutableListOf<Part>()
    var pos = indexOf(body, delim, 0)
    if (pos < 0) throw ApiError(400, "Malformed multipart body")
    while (true) {
        pos += delim.size
        if (pos + 1 < body.size && body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte()) break
        if (pos + 1 < body.size && body[pos] == '\r'.code.toByte()) pos += 2
        val headEnd = indexOf(body, crlf2, pos)
        if (headEnd < 0) throw ApiError(400, "Malformed multipart body")
        val next = indexOf(body, "\r\n".toByteArray() + delim, headEnd + 4)
        if (next < 0) throw ApiError(400, "Malformed multipart body")
        val headers = String(body, pos, headEnd - pos, Charsets.UTF_8).split("\r\n").associate {
            it.substringBefore(':').trim().lowercase() to it.substringAfter(':', "").trim()
        }
        val disp = headers["content-disposition"].orEmpty()
        fun param(key: String) = Regex("""(?:^|;)\s*$key="([^"]*)"""").find(disp)?.groupValues?.get(1)
        val name = param("name")
        if (name != null) parts += Part(name, param("filename"), headers["content-type"], body.copyOfRange(headEnd + 4, next))
        pos = next + 2
    }
    return parts
}

/** "jpeg", "png" or "pdf" by the file's first bytes, else null. */
private fun fileKind(b: ByteArray): String? = when {
    b.size >= 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() && b[2] == 0xFF.toByte() -> "jpeg"
    b.size >= 8 && b.copyOfRange(0, 8).contentEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)) -> "png"
    b.size >= 5 && String(b, 0, 5, Charsets.ISO_8859_1) == "%PDF-" -> "pdf"
    else -> null
}

internal fun Api.withdrawStatus(r: Req): Reply {
    val u = r.me
    val data = linkedMapOf<String, Any?>(
        "balance" to u.walletBalance,
        "minAmount" to (state.cfg("withdraw", "minAmount").num() ?: 100.0),
        "kycVerified" to u.kycVerified,
        "name" to (if (u.kycVerified) u.name.orEmpty() else ""),
        "userId" to u.id
    )
    u.withdrawals.lastOrNull { it.status == "PENDING" }?.let { data["activeRequest"] = it.toJson() }
    data["history"] = u.withdrawals.asReversed().map { it.toJson() }
    return ok("", data)
}

internal fun Api.withdrawRequest(r: Req): Reply {
    val u = r.me
    if (!u.kycVerified) throw ApiError(403, "Complete KYC first")
    if (u.withdrawals.any { it.status == "PENDING" }) throw ApiError(409, "You already have an open withdrawal request")
    val ct = r.headers.getFirst("Content-Type").orEmpty()
    if (!ct.lowercase().startsWith("multipart/form-data")) throw ApiError(400, "Expected multipart/form-data")
    val parts = parseMultipart(ct, r.body)
    fun field(n: String) = parts.firstOrNull { it.name == n && it.filename == null }?.text.orEmpty()

    val type = field("payoutType").uppercase()
    if (type != "UPI" && type != "BANK") throw ApiError(400, "payoutType must be UPI or BANK")
    if (field("consent") != "true") throw ApiError(400, "Consent is required")
    var upi = ""; var holder = ""; var account = ""; var ifsc = ""
    if (type == "UPI") {
        upi = field("upiId")
        if (!Regex("^[a-zA-Z0-9._-]{2,64}@[a-zA-Z][a-zA-Z0-9]{1,31}$").matches(upi))
            throw ApiError(400, "UPI ID is not valid. Example: name@bank")
    } else {
        holder = field("accountHolder"); account = field("accountNumber"); ifsc = field("ifsc").uppercase()
        if (!Regex("^[A-Za-z][A-Za-z .'-]{2,59}$").matches(holder)) throw ApiError(400, "Enter a valid account holder name (letters only).")
        if (!Regex("^[0-9]{9,18}$").matches(account)) throw ApiError(400, "Account number is not valid (9 to 18 digits).")
        if (!Regex("^[A-Z]{4}0[A-Z0-9]{6}$").matches(ifsc)) throw ApiError(400, "IFSC code is not valid. Example: SBIN0001234")
    }
    val cheque = parts.firstOrNull { it.name == "cheque" && it.bytes.isNotEmpty() }
        ?: throw ApiError(400, "Upload a photo or PDF of your cancelled cheque.")
    if (cheque.bytes.size > 5 * 1024 * 1024) throw ApiError(400, "Cheque file is larger than 5 MB. Choose a smaller photo.")
    if (fileKind(cheque.bytes) == null) throw ApiError(400, "The cheque must be a JPEG, PNG or PDF file.")

    val min = state.cfg("withdraw", "minAmount").num() ?: 100.0
    if (u.walletBalance < min) throw ApiError(400, "A minimum balance of Rs ${min.text()} is required to withdraw.")
    val amount = u.walletBalance
    val w = Withdrawal(randomHex(12), amount, type, upi, holder, account, ifsc,
        cheque.filename ?: "cheque", cheque.bytes, r.now)
    u.withdrawals += w
    state.debit(u, amount, "Withdrawal request ${w.reference}", w.id, w.reference, r.now)
    return ok("Withdrawal request submitted. Money arrives within 7 working days.")
}
