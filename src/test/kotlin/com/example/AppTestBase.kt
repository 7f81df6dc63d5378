package com.example

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.text.TextLayoutResult
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.data.database.dataStore
import com.example.ui.MainViewModel
import kotlinx.coroutines.runBlocking
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.supabase.SupabaseStub

/**
 * Runs MainActivity against a fresh Supabase replacement (stubs/supabase) on the loopback, the way the
 * start command does. [seed] fills tables and the stored session before the activity starts.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    val backend = SupabaseStub()

    open fun seed() {}

    private val backendRule = object : ExternalResource() {
        override fun before() {
            System.setProperty("supabase.url", backend.url)
            // AndroidViewModelFactory keeps the first Application of the JVM; each test has its own.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            runBlocking { context.dataStore.edit { it.clear() } }
            // Compose's GlobalSnapshotManager is started once per JVM; when Robolectric clears the main
            // looper between tests while its wake-up is queued, its "sent" flag stays set and state
            // written outside composition is never applied, so Compose never gets idle. Each test
            // applies those writes itself.
            val pending = AtomicBoolean(false)
            applyWrites = Snapshot.registerGlobalWriteObserver {
                if (pending.compareAndSet(false, true)) Handler(Looper.getMainLooper()).post { pending.set(false); Snapshot.sendApplyNotifications() }
            }
            startBackend()
            seed()
        }

        override fun after() {
            applyWrites?.dispose()
            backend.stop()
        }
    }

    private var applyWrites: ObserverHandle? = null

    open fun startBackend() = backend.start()

    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backendRule).around(rule)

    val context: Context get() = ApplicationProvider.getApplicationContext()

    val viewModel: MainViewModel get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    fun storeSession(userId: String) = runBlocking {
        context.dataStore.edit { it[stringPreferencesKey("active_user_id")] = userId }
    }

    fun row(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } }

    fun waitForText(text: String, timeoutMillis: Long = 15_000) {
        rule.waitUntil(timeoutMillis) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The colour a shown text (or a field's typed text) is drawn in. */
    fun textColor(text: String): Color {
        val results = mutableListOf<TextLayoutResult>()
        rule.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!.invoke(results)
        return results.single().layoutInput.style.color
    }

    /** Closes the feedback banner when one shows: at the bottom of the screen it may lie over the next button. */
    fun closeFeedback() {
        if (rule.onAllNodesWithContentDescription("Close").fetchSemanticsNodes().isNotEmpty()) rule.onNodeWithContentDescription("Close").performClick()
    }
}
