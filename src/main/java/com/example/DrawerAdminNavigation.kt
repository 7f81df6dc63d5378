/*
 * Closes the drawer, then opens the admin panel if an admin is logged in, or the admin login
 * screen otherwise.
 */
package com.example

import androidx.compose.material3.DrawerState
import com.example.ui.MainViewModel
import com.example.ui.Screen

suspend fun drawerAdminNavigation(drawerState: DrawerState, viewModel: MainViewModel) { 
    drawerState.close()
    // This is read once, after the drawer has finished closing, so it reflects that moment.
    val isLoggedIn = viewModel.isAdminLoggedIn().value
    if (isLoggedIn) {
        viewModel.navigateTo(Screen.AdminPanel)
    } else {
        viewModel.navigateTo(Screen.AdminLogin)
    }
}
