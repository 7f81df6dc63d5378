package com.example.data.database

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The app's settings store: session, language and theme.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "osman_settings")
