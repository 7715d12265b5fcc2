package com.example.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.ui.screens.BioPin
import com.example.ui.screens.RecentRechargeStore
import com.example.ui.screens.SavedVehicleStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SessionManager(private val context: Context) {

    companion object {
        val JWT_TOKEN = stringPreferencesKey("jwt_token")
        val USER_ID = stringPreferencesKey("user_id")
        val USER_NAME = stringPreferencesKey("user_name")
        val USER_MOBILE = stringPreferencesKey("user_mobile")
    }

    /**
     * The mobile number stored for the current session, or null when no
     * session has been saved.
     */
    val userMobileFlow: Flow<String?> = context.dataStore.data
        .map { preferences ->
            preferences[USER_MOBILE]
        }

    val jwtToken: Flow<String?> = context.dataStore.data
        .map { preferences ->
            preferences[JWT_TOKEN]
        }

    suspend fun saveSession(token: String, userId: String, name: String?, mobile: String) {
        // The edit block is applied as one transaction, so collectors never see the new token
        // alongside the old user id or mobile.
        context.dataStore.edit { preferences ->
            preferences[JWT_TOKEN] = token
            preferences[USER_ID] = userId
            // A null name leaves any previously stored name in place, so it can belong to an
            // earlier session until clearSession runs.
            if (name != null) {
                preferences[USER_NAME] = name
            }
            preferences[USER_MOBILE] = mobile
        }
    }

    suspend fun clearSession() {
        // Wipe locally stored per-user data before clearing the session.
        // Any failure here is ignored so the preferences below are still cleared.
        try {
            SavedVehicleStore.clearAll(context)
            RecentRechargeStore.clearAll(context)
            BioPin.clear(context)
        } catch (_: Exception) {
        }
        // This removes every key in this DataStore, not only the four session keys above.
        context.dataStore.edit { preferences ->
            preferences.clear()
        }
    }
}
