package com.example.data.database

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Re-emits on every preferences write, not only when the theme changes.
 */
val OsmanRepository.themeFlow: Flow<String>
    get() = context.dataStore.data.map { preferences ->
        preferences[KEY_THEME] ?: "dark" // Defaults to dark mode
    }
