/*
 * Closes the drawer, then reaches Dashboard through navigateToRoot rather than the plain
 * navigateTo used by the other drawer handlers.
 */
package com.example

import androidx.compose.material3.DrawerState
import com.example.ui.MainViewModel
import com.example.ui.Screen

suspend fun drawerNavigateDashboard(drawerState: DrawerState, viewModel: MainViewModel) { drawerState.close(); viewModel.navigateToRoot(Screen.Dashboard) }
