/*
 * Loads a home dashboard from the repository and exposes it as one observable state. Each call
 * sets Loading, fetches categories, wallet balance and transactions in that order, then publishes
 * a Success holding all three or an Error built from the fetches that failed.
 */
package com.example.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.HomeRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeViewModel(private val repository: HomeRepository) : ViewModel() {
    
    /**
     * Starts as Loading, so observers see a loading state before the first load is requested.
     */
    private val _uiState = MutableStateFlow<HomeUiState>(HomeUiState.Loading)
    /**
     * Read-only view, so only this class changes the state.
     */
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    fun loadDashboardData() {
        viewModelScope.launch {
            // Reset on every call, so a reload replaces any earlier Success or Error.
            _uiState.value = HomeUiState.Loading
            
            val catResult = repository.getCategories()
            val walletResult = repository.getWalletBalance()
            val transactionsResult = repository.getTransactions()
            
            // Handle results
            if (catResult.isSuccess && walletResult.isSuccess && transactionsResult.isSuccess) {
                val categories = catResult.getOrDefault(emptyList())
                val balance = walletResult.getOrDefault(0.0)
                val transactions = transactionsResult.getOrDefault(emptyList())
                
                _uiState.value = HomeUiState.Success(
                    categories = categories,
                    walletBalance = balance,
                    transactions = transactions
                )
            } else {
                // If any of the requests failed, display error
                val errorMsgs = listOfNotNull(
                    catResult.exceptionOrNull()?.message,
                    walletResult.exceptionOrNull()?.message,
                    transactionsResult.exceptionOrNull()?.message
                )
                // Failures with null messages are dropped, so if only the wallet fetch fails with
                // "timeout" the text becomes "Failed to load dashboard data: timeout".
                val errorMsg = errorMsgs.joinToString("; ")
                _uiState.value = HomeUiState.Error(
                    if (errorMsg.isBlank()) "Failed to load dashboard data"
                    else "Failed to load dashboard data: $errorMsg"
                )
            }
        }
    }
}
