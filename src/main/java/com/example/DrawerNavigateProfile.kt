/*
 * Takes the same steps as the drawer header's profile handler: it closes the drawer, then
 * navigates to Profile.
 */
package com.example

import androidx.compose.material3.DrawerState
import com.example.ui.MainViewModel
import com.example.ui.Screen

suspend fun drawerNavigateProfile(drawerState: DrawerState, viewModel: MainViewModel) { drawerState.close(); viewModel.navigateTo(Screen.Profile) }
