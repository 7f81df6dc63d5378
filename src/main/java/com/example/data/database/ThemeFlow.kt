/*
 * Exposes the repository's appTheme flow unchanged under the themeFlow name.
 */
package com.example.data.database

import kotlinx.coroutines.flow.Flow

val OsmanRepository.themeFlow: Flow<String>
    get() = appTheme
