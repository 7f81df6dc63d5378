/*
 * Streams the stored user id from DataStore, emitting null when no id is saved.
 */
package com.example.data.database

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

val OsmanRepository.userIdFlow: Flow<String?>
    get() = context.dataStore.data.map { preferences ->
        preferences[KEY_USER_ID]
    }
