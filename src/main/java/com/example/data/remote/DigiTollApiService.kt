/*
 * Declares the backend HTTP API as Retrofit suspend functions, which NetworkModule turns into the
 * live `apiService`. Typed replies come back in `ApiResponse<T>` or payment types and are parsed
 * by Moshi. Most product calls return a raw `ResponseBody`, so callers parse the JSON themselves.
 * Many products pair a GET `.../price` with a POST `.../check` or `.../lookup`. POSTs whose path
 * ends with `/check`, `/lookup`, `/recharge/create`, `/bbps/pay` or `/withdraw/request` also carry
 * the one-time `X-MPIN` header when PinSession holds a pin and a token is set.
 */
package com.example.data.remote

import com.example.model.ApiResponse
import com.example.model.AuthResponse
import com.example.model.Biller
import com.example.model.CreatePaymentOrderRequest
import com.example.model.PaymentVerificationResponse
import com.example.model.RazorpayOrderResponse
import com.example.model.RechargePlan
import com.example.model.ServiceCategory
import com.example.model.Transaction
import com.example.model.VerifyPaymentRequest
import com.example.model.WalletLedgerEntry
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Paths have no leading slash, so Retrofit resolves them under the base URL's trailing `api/`
 * segment; a leading slash would drop that segment.
 */
interface DigiTollApiService {
    /**
     * With `Response<ResponseBody>`, non-2xx replies do not throw, so callers must check
     * `isSuccessful` and read the body, which OkHttp requires to be closed.
     */
    @GET("dl/price") suspend fun getDlPrice(): Response<ResponseBody>

    /**
     * Moshi serializes the map as a flat JSON object with unchecked keys; until `authToken` is
     * set, this goes out without an Authorization header.
     */
    @POST("auth/firebase-login")
    suspend fun firebaseLogin(@Body request: Map<String, String>): Response<ApiResponse<AuthResponse>>

    @GET("kyc/status") suspend fun getKycStatus(): Response<ResponseBody>

    /**
     * Returns the order unwrapped, not in `ApiResponse`; its id is the kind of value
     * RazorpayCallbackBridge keeps as `pendingOrderId` during checkout.
     */
    @POST("payments/create-order")
    suspend fun createPaymentOrder(@Body request: CreatePaymentOrderRequest): Response<RazorpayOrderResponse>

    /**
     * The success callback's three strings are what a verify request would be built from after
     * checkout succeeds.
     */
    @POST("payments/verify")
    suspend fun verifyPayment(@Body request: VerifyPaymentRequest): Response<PaymentVerificationResponse>

    @GET("transactions")
    suspend fun getTransactions(): Response<ApiResponse<List<Transaction>>>

    @GET("services/categories")
    suspend fun getCategories(): Response<ApiResponse<List<ServiceCategory>>>

    @GET("wallet/balance")
    suspend fun getWalletBalance(): Response<ApiResponse<Double>>

    @GET("wallet/ledger")
    suspend fun getWalletLedger(): Response<ApiResponse<List<WalletLedgerEntry>>>

    /**
     * `opid` is sent URL-encoded as `?opid=...`.
     */
    @GET("recharge/plans")
    suspend fun getRechargePlans(@Query("opid") opid: String): Response<ApiResponse<List<RechargePlan>>>

    /**
     * Shares its path with `rechargeNow`, so both receive `X-MPIN` when a pin is pending.
     */
    @POST("recharge/create")
    suspend fun createRecharge(@Body request: Map<String, String>): Response<ApiResponse<Transaction>>

    @POST("kyc/verify") suspend fun kycVerify(@Body request: Map<String, String>): Response<ResponseBody>

    @GET("aadhaar-pan/price") suspend fun getApPrice(): Response<ResponseBody>

    @POST("aadhaar-pan/check") suspend fun apCheck(@Body request: Map<String, String>): Response<ResponseBody>

    @GET("voter/price") suspend fun getVoterPrice(): Response<ResponseBody>

    @POST("voter/check") suspend fun voterCheck(@Body request: Map<String, String>): Response<ResponseBody>

    @POST("bbps/fetch-bill") suspend fun fetchBill(@Body request: Map<String, String>): Response<ResponseBody>

    @POST("bbps/pay") suspend fun payBill(@Body request: Map<String, @JvmSuppressWildcards Any>): Response<ResponseBody>

    @GET("rc/price") suspend fun getRcPrice(): Response<ResponseBody>

    @POST("rc/lookup") suspend fun rcLookup(@Body request: Map<String, String>): Response<ResponseBody>

    @GET("rc-pdf/price") suspend fun getRcPdfPrice(): Response<ResponseBody>

    @POST("rc-pdf/lookup") suspend fun rcPdfLookup(@Body request: Map<String, String>): Response<ResponseBody>

    @GET("rc-advanced/price") suspend fun getRcAdvPrice(): Response<ResponseBody>

    @POST("rc-advanced/lookup") suspend fun rcAdvLookup(@Body request: Map<String, String>): Response<ResponseBody>

    @GET("rc-lite/price") suspend fun getRcLitePrice(): Response<ResponseBody>

    @POST("rc-lite/lookup") suspend fun rcLiteLookup(@Body request: Map<String, String>): Response<ResponseBody>

    @GET("pin/status") suspend fun getPinStatus(): Response<ResponseBody>

    @POST("pin/set") suspend fun pinSet(@Body request: Map<String, String>): Response<ResponseBody>

    @POST("pin/change") suspend fun pinChange(@Body request: Map<String, String>): Response<ResponseBody>

    @POST("pin/reset") suspend fun pinReset(@Body request: Map<String, String>): Response<ResponseBody>

    @POST("pin/verify") suspend fun pinVerify(@Body request: Map<String, String>): Response<ResponseBody>

    @GET("pan/price") suspend fun getPanPrice(): Response<ResponseBody>

    /**
     * Matches the `/check` suffix, so a pending mPIN is attached and cleared.
     */
    @POST("pan/check") suspend fun panCheck(@Body request: Map<String, String>): Response<ResponseBody>

    @GET("upi/price") suspend fun getUpiPrice(): Response<ResponseBody>

    @POST("upi/check") suspend fun upiCheck(@Body request: Map<String, String>): Response<ResponseBody>

    @POST("dl/lookup") suspend fun dlLookup(@Body request: Map<String, String>): Response<ResponseBody>

    // ── Withdraw ────────────────────────────────────────────────────
    @GET("withdraw/status") suspend fun getWithdrawStatus(): Response<ResponseBody>

    /**
     * Each part is sent as the caller built it, including its form name, so field names live with
     * the caller.
     */
    @Multipart
    @POST("withdraw/request") suspend fun withdrawRequest(@Part parts: List<MultipartBody.Part>): Response<ResponseBody>

    // ── Operator Detection ──────────────────────────────────────────
    @GET("operator/detect") suspend fun detectOperator(@Query("mobile") mobile: String): Response<ResponseBody>

    /**
     * This overload of `detectOperator` is chosen by argument type: a map body selects this POST,
     * while a String selects the GET query version.
     */
    @POST("recharge/detect-operator") suspend fun detectOperator(@Body request: Map<String, String>): Response<ApiResponse<Biller>>

    /**
     * Unlike `createRecharge`, this takes non-String values and leaves the reply unparsed.
     */
    @POST("recharge/create") suspend fun rechargeNow(@Body request: Map<String, @JvmSuppressWildcards Any>): Response<ResponseBody>

    // ── BBPS ────────────────────────────────────────────────────────
    @GET("bbps/billers") suspend fun getBillers(@Query("service") service: String): Response<ApiResponse<List<Biller>>>

    /**
     * Returns biller details raw, keyed by the same `opid` style as `getRechargePlans`.
     */
    @GET("bbps/biller-details") suspend fun getBillerInfo(@Query("opid") opid: String): Response<ResponseBody>

    // ── Mobile Plans ────────────────────────────────────────────────
    @GET("plans/mobile") suspend fun getMobilePlans(@Query("operator") operator: String, @Query("circle") circle: String): Response<ResponseBody>
}
