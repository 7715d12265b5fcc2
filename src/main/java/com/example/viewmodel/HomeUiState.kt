/*
 * Models the Home dashboard's three exclusive states: loading, loaded categories with wallet
 * balance and transactions, or an error message.
 */
package com.example.viewmodel

import com.example.model.ServiceCategory
import com.example.model.Transaction

sealed interface HomeUiState {
    object Loading : HomeUiState
    data class Success(
        val categories: List<ServiceCategory>,
        val walletBalance: Double,
        val transactions: List<Transaction>
    ) : HomeUiState
    data class Error(val message: String) : HomeUiState
}
