/*
 * Closes the drawer first, then asks the view model to log the user out.
 */
package com.example

import androidx.compose.material3.DrawerState
import com.example.ui.MainViewModel

suspend fun drawerLogout(drawerState: DrawerState, viewModel: MainViewModel) { drawerState.close(); viewModel.logoutUser() }
