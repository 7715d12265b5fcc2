// Stands in for the app's backend (for development and tests): the HTTP and HTTPS listeners, routing,
// authentication and the X-MPIN gate.
package com.example.backend

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class Req(
    val method: String, val path: String, val query: Map<String, String>, val headers: Headers,
    val body: ByteArray, val user: User?, val now: Long
) {
    val json: Map<String, Any?> by lazy {
        val text = String(body, Charsets.UTF_8).trim()
        if (text.isEmpty()) emptyMap() else {
            val v = try { anyAdapter.fromJson(text) } catch (e: Exception) { null }
            @Suppress("UNCHECKED_CAST")
            v as? Map<String, Any?> ?: throw ApiError(400, "Request body must be a JSON object")
        }
    }
    /** A body value as trimmed text: numbers and booleans are accepted too. */
    fun str(key: String): String = json[key].text().trim()
    fun num(key: String): Double? = json[key].num()
    fun q(key: String): String = query[key]?.trim() ?: ""
    val me: User get() = user ?: throw ApiError(403, "Not signed in")
}

internal class Reply(val code: Int, val body: Map<String, Any?>)

internal fun ok(message: String = "", data: Any? = null, code: Int = 200): Reply =
    Reply(code, linkedMapOf<String, Any?>("success" to true, "message" to message).also { if (data != null) it["data"] = data })

internal fun flat(vararg pairs: Pair<String, Any?>): Reply = Reply(200, linkedMapOf(*pairs))

class Backend private constructor(
    /** All users, sessions, orders and files; tests may read it and use its hooks (setBalance, balance, setAppVersion). */
    val state: State,
    private val host: String
) {
    private lateinit var http: HttpServer
    private lateinit var https: HttpsServer
    private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "backend").apply { isDaemon = true } }
    private val api = Api(state) { "https://${publicHost()}:$httpsPort/files/" }

    val port: Int get() = http.address.port
    val httpsPort: Int get() = https.address.port
    val baseUrl: String get() = "http://${publicHost()}:$port/api/"
    val razorpayKeySecret: String get() = state.razorpayKeySecret

    private fun publicHost() = if (host == "0.0.0.0" || host == "::") "127.0.0.1" else host

    fun stop() {
        http.stop(0); https.stop(0); pool.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath ?: "/"
            if (path.startsWith("/files/")) return serveFile(ex, path.removePrefix("/files/"))
            if (!path.startsWith("/api/")) return send(ex, Reply(404, fail("Not found")))
            val body = ex.requestBody.use { it.readNBytes(MAX_BODY + 1) }
            if (body.size > MAX_BODY) return send(ex, Reply(413, fail("Request is too large")))
            send(ex, api.dispatch(ex.requestMethod.uppercase(), path.removePrefix("/api/").trim('/'),
                query(ex.requestURI.rawQuery), ex.requestHeaders, body))
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { send(ex, Reply(500, fail("Server error"))) }
        } finally {
            ex.close()
        }
    }

    private fun serveFile(ex: HttpExchange, name: String) {
        val bytes = if (ex.requestMethod.uppercase() == "GET") state.files[name.removeSuffix(".pdf")] else null
        if (bytes == null || !name.endsWith(".pdf")) return send(ex, Reply(404, fail("Not found")))
        ex.responseHeaders["Content-Type"] = listOf("application/pdf")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun send(ex: HttpExchange, r: Reply) {
        val bytes = anyAdapter.toJson(r.body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders["Content-Type"] = listOf("application/json; charset=utf-8")
        ex.sendResponseHeaders(r.code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        private const val MAX_BODY = 8 * 1024 * 1024

        /**
         * Starts the plain listener on [port] and the HTTPS file listener on [httpsPort]
         * (0 = any free port) and returns once both accept connections.
         */
        fun start(
            port: Int = 0, host: String = "127.0.0.1",
            httpsPort: Int = Integer.getInteger("backend.httpsPort", 0)
        ): Backend {
            val b = Backend(State.load(), host)
            val tls = selfSignedTls()
            b.http = HttpServer.create(InetSocketAddress(host, port), 0).apply {
                createContext("/") { b.handle(it) }
                executor = b.pool
                start()
            }
            try {
                b.https = HttpsServer.create(InetSocketAddress(host, httpsPort), 0).apply {
                    httpsConfigurator = HttpsConfigurator(tls)
                    createContext("/files/") { b.handle(it) }
                    executor = b.pool
                    start()
                }
            } catch (e: Exception) {
                b.http.stop(0); b.pool.shutdownNow()
                throw e
            }
            return b
        }
    }
}

internal fun fail(message: String): Map<String, Any?> = linkedMapOf("success" to false, "message" to message)

private fun query(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('='); val v = it.substringAfter('=', "")
        java.net.URLDecoder.decode(k, Charsets.UTF_8) to java.net.URLDecoder.decode(v, Charsets.UTF_8)
    }

/** Routes, sign-in checks and the X-MPIN gate; the handlers live in the other files. */
internal class Api(val state: State, val filesBase: () -> String) {
    private val lookups = listOf("rc", "rc-pdf", "rc-advanced", "rc-lite", "dl", "pan", "upi", "voter", "aadhaar-pan")
    private fun verbOf(svc: String) = if (svc.startsWith("rc") || svc == "dl") "lookup" else "check"

    private val routes: Map<String, (Req) -> Reply> = buildMap {
        put("GET app-version") { _ -> Reply(200, state.appVersion()) }
        put("POST auth/firebase-login", this@Api::login)
        put("GET wallet/balance", this@Api::balance)
        put("GET wallet/ledger", this@Api::ledger)
        put("GET transactions", this@Api::transactions)
        put("POST payments/create-order", this@Api::createOrder)
        put("POST payments/verify", this@Api::verifyPayment)
        put("GET pin/status", this@Api::pinStatus)
        put("POST pin/set", this@Api::pinSet)
        put("POST pin/change", this@Api::pinChange)
        put("POST pin/verify", this@Api::pinVerify)
        put("POST pin/reset", this@Api::pinReset)
        put("GET kyc/status", this@Api::kycStatus)
        put("POST kyc/verify", this@Api::kycVerify)
        put("GET operator/detect", this@Api::detectOperator)
        put("GET plans/mobile", this@Api::mobilePlans)
        put("POST recharge/create", this@Api::recharge)
        put("GET services/categories", this@Api::categories)
        put("GET bbps/billers", this@Api::billers)
        put("GET bbps/biller-details", this@Api::billerDetails)
        put("POST bbps/fetch-bill", this@Api::fetchBill)
        put("POST bbps/pay", this@Api::payBill)
        put("GET withdraw/status", this@Api::withdrawStatus)
        put("POST withdraw/request", this@Api::withdrawRequest)
        for (svc in lookups) {
            put("GET $svc/price") { _ -> price(svc) }
            put("POST $svc/${verbOf(svc)}") { r -> lookup(svc, r) }
        }
    }
    private val open = setOf("GET app-version", "POST auth/firebase-login")
    private val mpinPosts = setOf("recharge/create", "bbps/pay", "withdraw/request") + lookups.map { "$it/${verbOf(it)}" }

    fun dispatch(method: String, path: String, query: Map<String, String>, headers: Headers, body: ByteArray): Reply {
        val key = "$method $path"
        val route = routes[key] ?: return if (routes.keys.any { it.substringAfter(' ') == path })
            Reply(405, fail("Method not allowed")) else Reply(404, fail("Not found"))
        return try {
            synchronized(state) {
                val now = System.currentTimeMillis()
                val token = headers.getFirst("Authorization")?.trim()
                    ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
                val user = token?.let { state.sessions[it] }?.let { state.users[it] }
                if (key !in open && user == null) {
                    // Only a GET gets 401: the app logs out on a 401 to an authenticated GET.
                    throw if (method == "GET") ApiError(401, "Session expired. Please log in again")
                    else ApiError(403, "Not signed in")
                }
                if (method == "POST" && path in mpinPosts && user!!.hasPin) {
                    val pin = headers.getFirst("X-MPIN")?.trim()
                    if (pin.isNullOrEmpty()) throw ApiError(403, "MPIN required")
                    checkPin(user, pin, now)
                }
                route(Req(method, path, query, headers, body, user, now))
            }
        } catch (e: ApiError) {
            Reply(e.code, fail(e.message))
        }
    }
}
