package com.example.data

import com.example.data.remote.DigiTollApiService
import com.example.data.remote.NetworkModule
import com.example.model.ApiResponse
import com.example.model.ServiceCategory
import com.example.model.Transaction
import retrofit2.Response

/** Loads the dashboard's data; each call fails with a message when the reply is not usable. */
class HomeRepository(private val api: DigiTollApiService = NetworkModule.apiService) {

    suspend fun getCategories(): Result<List<ServiceCategory>> = load("categories") { api.getCategories() }

    suspend fun getWalletBalance(): Result<Double> = load("wallet balance") { api.getWalletBalance() }

    suspend fun getTransactions(): Result<List<Transaction>> = load("transactions") { api.getTransactions() }

    private suspend fun <T> load(what: String, call: suspend () -> Response<ApiResponse<T>>): Result<T> =
        try {
            val res = call()
            val data = res.body()?.data
            if (res.isSuccessful && data != null) Result.success(data)
            else Result.failure(Exception("$what (HTTP ${res.code()})"))
        } catch (e: Exception) {
            Result.failure(Exception("$what: ${e.message ?: "network error"}"))
        }
}
