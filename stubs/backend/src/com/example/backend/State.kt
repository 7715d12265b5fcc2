// Stands in for the app's backend (for development and tests): the in-memory state, the data file
// and the money movements (wallet, ledger, transactions).
package com.example.backend

import com.squareup.moshi.Moshi
import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap

internal val moshi: Moshi = Moshi.Builder().build()
internal val anyAdapter = moshi.adapter<Any>(Any::class.java)

private val random = SecureRandom()
internal fun randomHex(bytes: Int): String {
    val b = ByteArray(bytes); random.nextBytes(b)
    return b.joinToString("") { "%02x".format(it) }
}
internal fun randomDigits(n: Int): String = (1..n).map { random.nextInt(10) }.joinToString("")

private val ISO_MS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
internal fun isoUtc(ms: Long): String = ISO_MS.format(Instant.ofEpochMilli(ms))

/** Days and months are counted in Indian time. */
internal val IST: ZoneId = ZoneId.of("Asia/Kolkata")
internal fun todayIst(now: Long): LocalDate = Instant.ofEpochMilli(now).atZone(IST).toLocalDate()

internal fun money(v: Double): Double = Math.round(v * 100.0) / 100.0

@Suppress("UNCHECKED_CAST")
internal fun Any?.obj(): Map<String, Any?> = this as? Map<String, Any?> ?: emptyMap()
@Suppress("UNCHECKED_CAST")
internal fun Any?.objs(): List<Map<String, Any?>> = (this as? List<Any?>)?.mapNotNull { it as? Map<String, Any?> } ?: emptyList()
internal fun Any?.text(): String = when (this) {
    null -> ""
    is Double -> if (this % 1.0 == 0.0 && Math.abs(this) < 1e15) this.toLong().toString() else this.toString()
    else -> this.toString()
}
internal fun Any?.num(): Double? = when (this) {
    is Number -> this.toDouble()
    is String -> this.trim().toDoubleOrNull()
    else -> null
}

class LedgerEntry(
    val id: String, val transactionId: String, val type: String, val amount: Double,
    val openingBalance: Double, val closingBalance: Double, val status: String,
    val reference: String, val description: String, val createdAt: Long
) {
    fun toJson(): Map<String, Any?> = linkedMapOf(
        "id" to id, "transactionId" to transactionId, "type" to type, "amount" to amount,
        "openingBalance" to openingBalance, "closingBalance" to closingBalance, "status" to status,
        "reference" to reference, "description" to description, "createdAt" to isoUtc(createdAt)
    )
}

/** A service debit (recharge, bill, look-up). Top-ups, refunds and withdrawals live only in the ledger. */
class Txn(
    val id: String, val type: String, val amount: Double, var status: String, val timestamp: Long,
    val description: String, val operatorRef: String? = null, var failureReason: String? = null
) {
    fun toJson(): MutableMap<String, Any?> = linkedMapOf<String, Any?>(
        "id" to id, "type" to type, "amount" to amount, "status" to status,
        "timestamp" to timestamp, "description" to description
    ).also { m ->
        if (operatorRef != null) m["operatorRef"] = operatorRef
        if (failureReason != null) m["failureReason"] = failureReason
    }
}

class Order(val id: String, val userId: String, val amountPaise: Long, var paymentId: String? = null)

class Withdrawal(
    val id: String, val amount: Double, val payoutType: String, val upiId: String,
    val accountHolder: String, val accountNumber: String, val ifsc: String,
    val chequeName: String, val cheque: ByteArray, val createdAt: Long,
    var status: String = "PENDING", var utr: String = "", var rejectReason: String = "",
    var processedAt: Long? = null
) {
    val reference: String get() = "RZO" + id.takeLast(6).uppercase()
    fun toJson(): Map<String, Any?> = linkedMapOf(
        "_id" to id, "id" to id, "amount" to amount, "payoutType" to payoutType, "upiId" to upiId,
        "accountHolder" to accountHolder,
        "accountNumber" to if (accountNumber.isEmpty()) "" else "X".repeat(maxOf(0, accountNumber.length - 4)) + accountNumber.takeLast(4),
        "accountLast4" to accountNumber.takeLast(4), "ifsc" to ifsc, "chequeName" to chequeName,
        "status" to status, "utr" to utr, "rejectReason" to rejectReason, "rejectionReason" to rejectReason,
        "createdAt" to isoUtc(createdAt), "processedAt" to (processedAt?.let { isoUtc(it) } ?: "")
    )
}

class User(val id: String, val mobile: String) {
    var name: String? = null
    var walletBalance: Double = 0.0
    /** Newest last; replies reverse it. */
    val ledger = mutableListOf<LedgerEntry>()
    val transactions = mutableListOf<Txn>()
    val withdrawals = mutableListOf<Withdrawal>()

    // mPIN
    var pinSalt: String? = null
    var pinHash: String? = null
    var pinFails = 0
    var pinLockedUntil = 0L
    var pinResetDay: LocalDate? = null
    var pinResetsToday = 0
    val hasPin: Boolean get() = pinHash != null

    // KYC
    var kycVerified = false
    var kycMethod = ""
    var kycDocNumber = ""
    val kycFailTimes = mutableListOf<Long>()
    var kycLockedUntil = 0L

    // Paid look-ups: service -> consecutive not-found count / blocked-until
    val lookupMisses = HashMap<String, Int>()
    val lookupBlockedUntil = HashMap<String, Long>()

    fun toJson(): Map<String, Any?> = linkedMapOf(
        "id" to id, "mobile" to mobile, "name" to name, "walletBalance" to walletBalance
    )
}

/** Everything the stand-in knows. Handlers and the test hooks below lock on this object. */
class State internal constructor(val data: Map<String, Any?>) {
    /** Users by id ("u1", "u2", ...). */
    val users = LinkedHashMap<String, User>()
    /** Bearer token -> user id. */
    val sessions = HashMap<String, String>()
    val orders = HashMap<String, Order>()
    /** Generated files served at /files/<token>.pdf. */
    val files = ConcurrentHashMap<String, ByteArray>()
    private var appVersion: MutableMap<String, Any?> = LinkedHashMap(data["appVersion"].obj())
    private val seq = HashMap<String, Long>()

    val config: Map<String, Any?> get() = data["config"].obj()
    fun cfg(section: String, key: String): Any? = config[section].obj()[key]
    val razorpayKeyId: String get() = cfg("razorpay", "keyId").text()
    val razorpayKeySecret: String get() = cfg("razorpay", "keySecret").text()

    internal fun nextId(prefix: String): String = prefix + seq.merge(prefix, 1L, Long::plus)

    fun user(mobile: String): User? = synchronized(this) { users.values.firstOrNull { it.mobile == mobile } }

    internal fun userOrCreate(mobile: String): Pair<User, Boolean> {
        user(mobile)?.let { return it to false }
        val u = User("u" + (users.size + 1), mobile)
        users[u.id] = u
        return u to true
    }

    /** Test hook: sets the wallet balance of the user with this 10-digit mobile (made if unknown). */
    fun setBalance(mobile: String, amount: Double) = synchronized(this) {
        userOrCreate(mobile).first.walletBalance = money(amount)
    }

    /** Test hook: the wallet balance of the user with this mobile, or null if there is no such user. */
    fun balance(mobile: String): Double? = synchronized(this) { user(mobile)?.walletBalance }

    /** Test hook: changes the GET app-version reply; null arguments leave a value as it is. */
    fun setAppVersion(
        latestVersionCode: Long? = null, minVersionCode: Long? = null, latestVersionName: String? = null,
        apkUrl: String? = null, message: String? = null
    ) = synchronized(this) {
        latestVersionCode?.let { appVersion["latestVersionCode"] = it }
        minVersionCode?.let { appVersion["minVersionCode"] = it }
        latestVersionName?.let { appVersion["latestVersionName"] = it }
        apkUrl?.let { appVersion["apkUrl"] = it }
        message?.let { appVersion["message"] = it }
    }

    fun appVersion(): Map<String, Any?> = synchronized(this) {
        appVersion.mapValues { (_, v) -> if (v is Double && v % 1.0 == 0.0) v.toLong() else v }
    }

    // ── money ───────────────────────────────────────────────────────────────

    internal fun debit(u: User, amount: Double, description: String, transactionId: String, reference: String, now: Long): LedgerEntry {
        val open = u.walletBalance
        u.walletBalance = money(open - amount)
        return LedgerEntry(nextId("le"), transactionId, "DEBIT", money(amount), open, u.walletBalance,
            "SUCCESS", reference, description, now).also { u.ledger += it }
    }

    internal fun credit(u: User, amount: Double, description: String, transactionId: String, reference: String, now: Long): LedgerEntry {
        val open = u.walletBalance
        u.walletBalance = money(open + amount)
        return LedgerEntry(nextId("le"), transactionId, "CREDIT", money(amount), open, u.walletBalance,
            "SUCCESS", reference, description, now).also { u.ledger += it }
    }

    internal fun monthlyLimit(u: User): Int {
        val base = cfg("kyc", "baseLimit").num()?.toInt() ?: 5000
        val full = cfg("kyc", "fullLimit").num()?.toInt() ?: 9999
        return if (u.kycVerified) full else base
    }

    /** Successful service debits in the current month (Indian time). */
    internal fun spentThisMonth(u: User, now: Long): Double {
        val today = todayIst(now)
        return u.transactions.filter {
            it.status == "SUCCESS" && todayIst(it.timestamp).let { d -> d.year == today.year && d.month == today.month }
        }.sumOf { it.amount }
    }

    /** Balance and monthly-limit checks shared by recharge, bill payment and look-ups. */
    internal fun checkCanSpend(u: User, amount: Double, now: Long) {
        if (u.walletBalance + 1e-9 < amount) throw ApiError(402, "Insufficient wallet balance")
        val limit = monthlyLimit(u)
        val spent = spentThisMonth(u, now)
        if (spent + amount > limit + 1e-9) {
            val left = money(maxOf(0.0, limit - spent))
            val full = cfg("kyc", "fullLimit").num()?.toInt() ?: 9999
            throw ApiError(403, "Monthly wallet limit of Rs $limit reached (Rs ${left.text()} left this month)." +
                if (u.kycVerified) "" else " Complete KYC to raise it to Rs $full.")
        }
    }

    /** Debits a service charge: a SUCCESS transaction plus a ledger DEBIT. */
    internal fun charge(u: User, type: String, amount: Double, description: String, now: Long, operatorRef: String? = null): Txn {
        val t = Txn(nextId("TXN"), type, money(amount), "SUCCESS", now, description, operatorRef)
        u.transactions += t
        debit(u, amount, description, t.id, operatorRef ?: t.id, now)
        return t
    }

    /** Gives a charge back: the transaction turns FAILED and a "Refund: ..." CREDIT is written. */
    internal fun refund(u: User, t: Txn, reason: String, now: Long) {
        t.status = "FAILED"; t.failureReason = reason
        credit(u, t.amount, "Refund: " + t.description, t.id, t.id, now)
    }

    companion object {
        /** Reads data.json from the class path, else from the file named by -Dbackend.data. */
        internal fun load(): State {
            val loader = Thread.currentThread().contextClassLoader ?: State::class.java.classLoader
            val text = loader.getResource("data.json")?.readText()
                ?: System.getProperty("backend.data")?.let { File(it).readText() }
                ?: error("data.json not found on the class path and -Dbackend.data is not set")
            return State(anyAdapter.fromJson(text).obj())
        }
    }
}

/** An error reply: {"success":false,"message":...} with this HTTP code. */
class ApiError(val code: Int, override val message: String) : RuntimeException(message)
