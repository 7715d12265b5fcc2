package com.example.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The one preferences store for the session keys (SessionManager). */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session")
