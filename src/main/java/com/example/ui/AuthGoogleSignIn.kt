/*
 * Runs Google sign-in for the UI. It raises a transition state through shared MutableState values,
 * launches the account picker, and hands any returned ID token to the view model. Every failure or
 * cancel path resets isAuthTransitioning to false, but only errors set errorMessage.
 */
package com.example.ui

import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.data.auth.GoogleAuthHelper

 suspend fun authGoogleSignIn(context: android.content.Context, viewModel: MainViewModel, isAuthTransitioning: MutableState<Boolean>, transitionMessage: MutableState<String>, transitionSubMessage: MutableState<String>, errorMessage: MutableState<String?>) {
    isAuthTransitioning.value = true
    transitionMessage.value = "جارِ فتح حسابات Google..."
    transitionSubMessage.value = "اختر حسابك للمتابعة السريعة والآمنة"
    
    // Suspends until the picker returns Success, Error or Cancelled.
    val result = GoogleAuthHelper.launchGoogleAccountPicker(context)
    when (result) {
        is com.example.data.auth.GoogleAuthResult.Success -> {
            transitionMessage.value = "مرحباً بك! جارِ إعداد حسابك وتسجيل الدخول..."
            transitionSubMessage.value = "نقوم بمزامنة بياناتك وتجهيز الواجهة الرئيسية..."
            
            // On success isAuthTransitioning stays true here; only onError lowers it.
            viewModel.performGoogleSignIn(
                idToken = result.idToken,
                onSuccess = {
                    transitionMessage.value = "تم الدخول بنجاح! ✨"
                    transitionSubMessage.value = "ننقلك إلى الصفحة الرئيسية الآن..."
                    Toast.makeText(context, "تم تسجيل الدخول بواسطة Google بنجاح!", Toast.LENGTH_SHORT).show()
                },
                onError = { err ->
                    isAuthTransitioning.value = false
                    errorMessage.value = err
                }
            )
        }
        is com.example.data.auth.GoogleAuthResult.Error -> {
            isAuthTransitioning.value = false
            errorMessage.value = result.message
        }
        is com.example.data.auth.GoogleAuthResult.Cancelled -> {
            // Cancelling only clears the transition flag and leaves errorMessage unchanged.
            isAuthTransitioning.value = false
        }
    }
}
