/*
 * Closes the navigation drawer, then navigates to the Privacy Policy screen.
 */
package com.example

import androidx.compose.material3.DrawerState
import com.example.ui.MainViewModel
import com.example.ui.Screen

suspend fun closeDrawerThenNavigateToPrivacyPolicy(
    drawerState: DrawerState,
    viewModel: MainViewModel
) {
    // Suspends until the drawer finishes closing, so navigation waits; if this is cancelled,
    // navigation is skipped.
    drawerState.close()
    viewModel.navigateTo(Screen.PrivacyPolicy)
}
