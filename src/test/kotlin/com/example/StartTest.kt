/*
 * Checks the app's start paths against the loopback backend. With no stored session it shows
 * sign-in and syncs tables into the repository. With a session stored by seed it goes to
 * Dashboard. With nothing listening it shows the offline screen until a retry after the stub
 * starts.
 */
package com.example

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.ui.Screen
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.supabase.SupabaseStub

/** J1 start, J4 sync: Splash, then Auth without a stored session; the tables reach the repository's flows. */
class StartTest : AppTestBase() {
    override fun seed() {
        backend.insert("categories", row("name_ar" to "مطاعم", "is_visible" to true))
    }

    @Test
    fun withoutSessionTheAuthScreenShowsAndTheTablesAreSynced() {
        waitForText("تسجيل الدخول")
        assertEquals(Screen.Auth, viewModel.currentScreen.value)
        // The first sync is awaited by polling the category flow. The second category is pulled in
        // only by an explicit refresh, and both come back in insertion order.
        rule.waitUntil(15_000) { runBlocking { viewModel.repository.allCategories.first() }.isNotEmpty() }
        backend.insert("categories", row("name_ar" to "ملابس", "is_visible" to true))
        runBlocking { viewModel.repository.refreshAllFromSupabase() }
        val names = runBlocking { viewModel.repository.allCategories.first() }.map { it.nameAr }
        assertEquals(listOf("مطاعم", "ملابس"), names)
    }
}

/** J1: a stored session goes straight to the Dashboard. */
class StartWithSessionTest : AppTestBase() {
    override fun seed() {
        backend.insert("users", row("id" to "u1", "email" to "u1@mail.example", "name" to "سارة", "status" to "ACTIVE"))
        storeSession("u1")
    }

    @Test
    fun storedSessionOpensTheDashboard() {
        rule.waitUntil(15_000) { viewModel.currentScreen.value == Screen.Dashboard }
    }
}

/** J3: with the backend unreachable the offline screen shows; retry brings the app back once it answers. */
class OfflineTest : AppTestBase() {
    /**
     * A free port is found by opening and closing a socket, so the URL names a port that nothing
     * listens on until the stub is started on it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private var late: SupabaseStub? = null

    /**
     * This override only sets the URL, so no backend is running at launch.
     */
    override fun startBackend() {
        System.setProperty("supabase.url", "http://127.0.0.1:$port")
    }

    @Test
    fun retryReturnsOnceTheBackendAnswers() {
        waitForText("إعادة المحاولة")
        assertTrue(viewModel.isOfflineOrUnreachable.value)
        late = SupabaseStub(port).also { it.start() }
        try {
            rule.onNodeWithText("إعادة المحاولة").performClick()
            waitForText("تسجيل الدخول")
        } finally {
            late?.stop()
        }
    }
}
