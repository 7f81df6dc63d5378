/*
 * Closes the drawer and waits for it to finish, then navigates to the AccountSettings screen.
 */
package com.example

import androidx.compose.material3.DrawerState
import com.example.ui.MainViewModel
import com.example.ui.Screen

suspend fun drawerNavigateAccountSettings(drawerState: DrawerState, viewModel: MainViewModel) { drawerState.close(); viewModel.navigateTo(Screen.AccountSettings) }
