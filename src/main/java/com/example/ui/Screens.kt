/*
 * Picks the composable that fills the app body from two state flows on the shared view model.
 * Offline status comes first: while it is true, the offline screen replaces everything, whatever
 * the current screen is. Otherwise the current screen value is cross-faded and dispatched by its
 * subtype. Any ids the screen object carries are passed to the matching composable. The screen
 * shown changes only when one of these two flows emits.
 */
package com.example.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun AppContent(viewModel: MainViewModel, onOpenDrawer: () -> Unit) {
    // Both flows are collected only while the lifecycle is at least STARTED, and the last value is
    // kept as Compose state, so a recomposition reads the latest emission.
    val isOffline by viewModel.isOfflineOrUnreachable.collectAsStateWithLifecycle()
    val currentScreen by viewModel.currentScreen.collectAsStateWithLifecycle()

    // This check sits outside AnimatedContent, so switching into or out of the offline screen
    // happens without the fade.
    if (isOffline) {
        OfflineScreen(viewModel)
    } else {
        // A new currentScreen value that is not equal to the previous one starts a fade-in paired
        // with a fade-out. The branch reads the lambda's screen parameter rather than
        // currentScreen, so during the transition the outgoing content keeps drawing its own
        // screen and ids.
        AnimatedContent(
            targetState = currentScreen,
            transitionSpec = { 
                fadeIn() togetherWith fadeOut() 
            },
            label = "screen_transitions"
        ) { screen ->
            when (screen) {
                is Screen.Splash -> SplashScreen(viewModel)
                is Screen.Auth -> AuthScreen(viewModel)
                is Screen.EmailVerification -> EmailVerificationScreen(viewModel, screen.userId, screen.email)
                is Screen.ForgotPassword -> ForgotPasswordScreen(viewModel)
                is Screen.Dashboard -> DashboardScreen(viewModel, onOpenDrawer)
                is Screen.CategoryDetails -> CategoryDetailsScreen(viewModel, screen.categoryId)
                is Screen.PageDetails -> PageDetailsScreen(viewModel, screen.pageId)
                is Screen.ProductDetails -> ProductDetailsScreen(viewModel, screen.productId)
                is Screen.CreatePage -> CreatePageScreen(viewModel, screen.categoryId)
                is Screen.AddProduct -> AddProductScreen(viewModel, screen.pageId)
                is Screen.EditPage -> EditPageScreen(viewModel, screen.pageId)
                is Screen.EditProduct -> EditProductScreen(viewModel, screen.productId)
                is Screen.Notifications -> NotificationsScreen(viewModel)
                is Screen.Favorites -> FavoritesScreen(viewModel)
                is Screen.Profile -> ProfileScreen(viewModel)
                is Screen.LanguageSettings -> LanguageSettingsScreen(viewModel)
                is Screen.AccountSettings -> AccountSettingsScreen(viewModel)
                is Screen.AppUpdate -> AppUpdateScreen(viewModel)
                is Screen.ChangeEmail -> ChangeEmailScreen(viewModel)
                is Screen.ChangePassword -> ChangePasswordScreen(viewModel)
                is Screen.DeleteAccount -> DeleteAccountScreen(viewModel)
                is Screen.Support -> SupportScreen(viewModel)
                is Screen.AboutPlatform -> AboutPlatformScreen(viewModel)
                is Screen.PrivacyPolicy -> PrivacyPolicyScreen(viewModel)
                is Screen.AdminLogin -> AdminLoginScreen(viewModel)
                is Screen.AdminPanel -> AdminPanelScreen(viewModel)
                is Screen.UserChat -> UserChatScreen(viewModel, screen.userId)
            }
        }
    }
}
