/*
 * Streams the active language code from DataStore preferences, re-evaluated whenever the
 * preferences emit.
 */
package com.example.data.database

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

val OsmanRepository.languageFlow: Flow<String>
    get() = context.dataStore.data
        .map { preferences ->
            if (preferences.contains(KEY_LANGUAGE)) {
                preferences[KEY_LANGUAGE] ?: "ar"
            } else {
                // With no stored key, the device language is kept only for ar, en or tr; fr, for
                // example, falls back to ar.
                val deviceLang = java.util.Locale.getDefault().language
                if (deviceLang == "ar" || deviceLang == "en" || deviceLang == "tr") deviceLang else "ar"
            }
        }
