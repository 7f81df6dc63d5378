package com.example

import androidx.compose.material3.DrawerState
import com.example.ui.MainViewModel
import com.example.ui.Screen

/**
 * Closes the navigation drawer, then navigates to the Support screen.
 */
suspend fun closeDrawerThenNavigateToSupport(
    drawerState: DrawerState,
    viewModel: MainViewModel,
) {
    // close() suspends until the animation ends, so navigation waits for it.
    drawerState.close()
    viewModel.navigateTo(Screen.Support)
}
