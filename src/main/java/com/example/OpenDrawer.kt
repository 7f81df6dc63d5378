package com.example

import androidx.compose.material3.DrawerState

/**
 * Opens the navigation drawer.
 */
suspend fun openDrawer(drawerState: DrawerState) {
    // Suspends until the opening animation finishes or the coroutine is cancelled.
    drawerState.open()
}
