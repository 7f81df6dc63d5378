/*
 * Closes the drawer and waits for it to finish, then navigates to the LanguageSettings screen.
 */
package com.example

import androidx.compose.material3.DrawerState
import com.example.ui.MainViewModel
import com.example.ui.Screen

suspend fun drawerNavigateLanguageSettings(drawerState: DrawerState, viewModel: MainViewModel) { drawerState.close(); viewModel.navigateTo(Screen.LanguageSettings) }
