/*
 * Lists the app's navigation destinations: screens needing no input are singleton objects, and
 * screens tied to a record or user are data classes holding that id.
 */
package com.example.ui

/**
 * Being sealed, all implementations sit in this package and module, so a when over Screen can be
 * exhaustive without an else branch.
 */
sealed interface Screen {
    object Splash : Screen
    object Auth : Screen
    object AdminLogin : Screen
    object AdminPanel : Screen
    object Notifications : Screen

    data class CreatePage(val categoryId: Long) : Screen
    data class EditPage(val pageId: Long) : Screen
    data class AddProduct(val pageId: Long) : Screen
    data class EditProduct(val productId: Long) : Screen

    object Dashboard : Screen
    object Profile : Screen
    object AccountSettings : Screen
    object ChangePassword : Screen
    object ChangeEmail : Screen
    object DeleteAccount : Screen
    data class CategoryDetails(val categoryId: Long) : Screen
    data class PageDetails(val pageId: Long) : Screen
    data class ProductDetails(val productId: Long) : Screen
    /**
     * Data class equality compares both fields, so equal user id and email give equal screens.
     */
    data class EmailVerification(val userId: String, val email: String) : Screen
    object Favorites : Screen
    object AppUpdate : Screen
    object ForgotPassword : Screen

    object Support : Screen
    object PrivacyPolicy : Screen
    object LanguageSettings : Screen
    object AboutPlatform : Screen
    data class UserChat(val userId: String) : Screen
}
