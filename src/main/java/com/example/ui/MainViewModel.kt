/*
 * Holds app-wide state as StateFlows: the back stack of screens with currentScreen derived from
 * it, the connectivity flag, feedback, the banned-account notice and the admin flag. init launches
 * the connection check, background sync, periodic refresh and active-user observation, each in its
 * own coroutine. It then picks the starting root from the stored session. The action methods run
 * repository calls in viewModelScope and turn any exception into failure feedback.
 */
package com.example.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.auth.AuthResult
import com.example.data.database.CategoryEntity
import com.example.data.database.OsmanRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// App-wide state: navigation back stack, connectivity, feedback and the actions the screens call
class MainViewModel(application: Application) : AndroidViewModel(application) {
    val context: Context = application
    /**
     * One repository per view model, built from the application context; screens reach it through
     * this property.
     */
    val repository = OsmanRepository(application)

    // The last entry of the back stack is the screen shown.
    private val _backStack = MutableStateFlow<List<Screen>>(listOf(Screen.Splash))
    val backStack: StateFlow<List<Screen>> = _backStack.asStateFlow()
    /**
     * Started eagerly in viewModelScope, so it has a value before any screen collects it; Splash
     * is the initial value.
     */
    val currentScreen: StateFlow<Screen> = flow { _backStack.collect(ScreenMapCollector(this)) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, Screen.Splash)

    private val _isOfflineOrUnreachable = MutableStateFlow(false)
    val isOfflineOrUnreachable: StateFlow<Boolean> = _isOfflineOrUnreachable.asStateFlow()

    /**
     * Exposed as a MutableStateFlow, so any holder can set or clear it; null means nothing to
     * show.
     */
    val appFeedback = MutableStateFlow<AppFeedback?>(null)
    val bannedAccountNotice = MutableStateFlow<BannedNotice?>(null)

    // Set by the admin login; read by the drawer's admin entry.
    val _isAdminLoggedIn = MutableStateFlow(false)
    /**
     * Returns a read-only view of the admin flag.
     */
    fun isAdminLoggedIn(): StateFlow<Boolean> = _isAdminLoggedIn.asStateFlow()

    init {
        viewModelScope.launch { checkConnection() }
        viewModelScope.launch { backgroundSyncOnLaunch() }
        // Only the refresh loop is given LoggingExceptionHandler.
        viewModelScope.launch(LoggingExceptionHandler()) { periodicRefresh() }
        viewModelScope.launch { observeActiveUser() }
        // A stored session goes straight to the dashboard, otherwise to sign-in.
        viewModelScope.launch {
            // Reads the stored user id once; until then the stack holds Splash.
            if (repository.activeUserId.first() != null) {
                navigateToRoot(Screen.Dashboard)
            } else {
                navigateToRoot(Screen.Auth)
            }
        }
    }

    fun navigateTo(screen: Screen) {
        // Appends without checking for duplicates, so opening the same page twice leaves two
        // entries.
        _backStack.value = _backStack.value + screen
    }

    fun navigateToRoot(screen: Screen) {
        // Replaces all history, so back cannot leave this root.
        _backStack.value = listOf(screen)
    }

    fun navigateBack() {
        // Never empties the stack; with one entry, back does nothing.
        if (_backStack.value.size > 1) _backStack.value = _backStack.value.dropLast(1)
    }

    private suspend fun checkConnection() {
        // Thanks to the short-circuit `||`, the backend is not contacted when no network is
        // available; either failure marks the app offline.
        _isOfflineOrUnreachable.value = !isNetworkAvailable(context) || !repository.checkBackendHealth()
    }

    fun retryConnection() {
        viewModelScope.launch { checkConnection() }
    }

    fun showFeedback(message: String, isSuccess: Boolean = true, icon: String? = null) {
        viewModelScope.launch { ShowFeedbackCoroutine(message, isSuccess, icon, this@MainViewModel).run() }
    }

    fun updateReportStatus(reportId: Long, status: String) {
        viewModelScope.launch {
            try {
                repository.updateReportStatus(reportId, status)
            } catch (e: Exception) {
                showFeedback(e.message ?: "تعذر تحديث حالة البلاغ", false)
            }
        }
    }

    fun deleteReport(reportId: Long) {
        viewModelScope.launch {
            try {
                repository.deleteReport(reportId)
            } catch (e: Exception) {
                showFeedback(e.message ?: "تعذر حذف البلاغ", false)
            }
        }
    }

    fun toggleVisibility(category: CategoryEntity) {
        viewModelScope.launch {
            try {
                // Passes the category's current visibility flag along with its id.
                repository.toggleCategoryVisibility(category.id, category.isVisible)
            } catch (e: Exception) {
                showFeedback(e.message ?: "تعذر تغيير حالة ظهور القسم", false)
            }
        }
    }

    // Restores a deleted category, soft-deletes an active one.
    fun toggleIsDeleted(category: CategoryEntity) {
        viewModelScope.launch {
            try {
                if (category.isDeleted) repository.restoreCategory(category.id) else repository.softDeleteCategory(category.id)
            } catch (e: Exception) {
                showFeedback(e.message ?: "تعذر تحديث القسم", false)
            }
        }
    }

    fun softDeletePageAdmin(pageId: Long) {
        viewModelScope.launch {
            try {
                repository.softDeletePage(pageId)
            } catch (e: Exception) {
                showFeedback(e.message ?: "فشل حذف الصفحة", false)
            }
        }
    }

    fun performGoogleSignIn(idToken: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            // Handles all four AuthResult cases; on success, onSuccess runs before the stack is
            // reset to the dashboard.
            when (val result = repository.signInWithGoogleToken(idToken)) {
                is AuthResult.Success -> {
                    onSuccess()
                    navigateToRoot(Screen.Dashboard)
                }
                is AuthResult.Error -> onError(result.message)
                is AuthResult.AccountBanned -> {
                    // A banned account both stores a notice for the screens and passes the reason
                    // to onError.
                    bannedAccountNotice.value = BannedNotice(message = result.reason, status = result.status)
                    onError(result.reason)
                }
                is AuthResult.RequiresEmailVerification -> onError("يرجى تأكيد البريد الإلكتروني أولاً.")
            }
        }
    }

    fun logoutUser() {
        viewModelScope.launch {
            // Logout is awaited before the admin flag is cleared and the stack returns to sign-in.
            repository.logout()
            _isAdminLoggedIn.value = false
            navigateToRoot(Screen.Auth)
        }
    }
}
