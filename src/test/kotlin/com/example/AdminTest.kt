/*
 * Runs the admin panel journeys under Robolectric. AdminTestBase seeds a verified admin account in
 * FirebaseAuth and signs it out, so the app starts from the stored session of the ordinary user
 * "u1". Each test reaches the panel through the drawer and the admin login, switches tabs, acts
 * through the UI and then polls backend rows with waitForRow. Subclasses add their own rows
 * through seedRows, which seed calls last. Two tests also call adminAction and the repository
 * directly, to check the feedback and data that the screens rely on.
 */
package com.example

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.ui.Screen
import com.example.ui.adminAction
import com.example.ui.theme.TextWhite
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * From the Dashboard of a stored session, through the drawer's admin item into the admin panel.
 * 320dp wide: under Robolectric a dialog with a text field never gets idle on wider screens.
 */
@Config(qualifiers = "w320dp-h1000dp")
abstract class AdminTestBase : AppTestBase() {
    val adminEmail = "owner@mail.example"
    val adminPassword = "Admin#2024"

    override fun seed() {
        // The account outlives the test (the stand-in's accounts are static); a second create is refused, which is fine.
        // An admin address signs in only once its mailbox is verified.
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword(adminEmail, adminPassword)
        // Sending the verification mail needs a signed-in user, which is why the test signs in
        // first. The later signOut leaves the app with only u1's stored session.
        auth.signInWithEmailAndPassword(adminEmail, adminPassword).result.user!!.sendEmailVerification()
        // The newest mail to this address carries the code to apply.
        auth.applyActionCode(auth.sentEmails.last { it.email == adminEmail }.oobCode)
        auth.signOut()
        backend.insert("users", row("id" to "u1", "email" to "u1@mail.example", "username" to "sara", "name" to "سارة", "status" to "ACTIVE"))
        storeSession("u1")
        seedRows()
    }

    open fun seedRows() {}

    /**
     * Text fields are picked by their order on the screen, starting at 0. Changing a screen's
     * field order shifts which field each test types into.
     */
    fun field(index: Int) = rule.onAllNodes(hasSetTextAction())[index]

    fun openDrawerItem(label: String) {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText(label).performClick()
    }

    fun openAdminLogin() {
        rule.waitUntil(15_000) { viewModel.currentScreen.value == Screen.Dashboard }
        rule.waitForIdle()
        if (rule.onAllNodesWithText("لاحقاً").fetchSemanticsNodes().isNotEmpty()) rule.onNodeWithText("لاحقاً").performClick()
        openDrawerItem("لوحة الإدارة")
        waitForText("دخول إلى لوحة الإدارة")
    }

    fun loginAsAdmin() {
        openAdminLogin()
        field(0).performTextInput(adminEmail)
        field(1).performTextInput(adminPassword)
        rule.onNodeWithText("دخول إلى لوحة الإدارة").performClick()
        // The test allows 20 seconds for the panel to open after the login button is pressed.
        rule.waitUntil(20_000) { viewModel.currentScreen.value == Screen.AdminPanel }
    }

    fun tab(title: String) {
        waitForText(title)
        // The tab is scrolled into view first, since it may sit off-screen at the 320dp width.
        rule.onNodeWithText(title).performScrollTo().performClick()
    }

    fun waitForRow(table: String, match: (JSONObject) -> Boolean) {
        // Each poll reads a fresh list of rows and passes if any row matches.
        rule.waitUntil(15_000) { backend.rows(table).any(match) }
    }

    fun leavePanel() {
        // Right after an action: its feedback banner leaves the top bar free.
        rule.onNodeWithContentDescription("خروج من الإدارة").performClick()
        rule.waitUntil(10_000) { viewModel.currentScreen.value == Screen.Dashboard }
    }
}

/** J30 (and the access logs of J39): refused and logged attempts, the panel, leaving it. */
class AdminLoginTest : AdminTestBase() {
    @Test
    fun wrongPasswordIsRefusedAndLoggedTheRightOneOpensThePanel() {
        // The empty form is refused before anything is logged. A wrong password is refused, logged
        // as FAILED under the typed e-mail, and leaves the app on AdminLogin. The right password
        // opens the panel and logs SUCCESS, and both statuses then show in the logs tab.
        openAdminLogin()
        rule.onNodeWithText("دخول إلى لوحة الإدارة").performClick()
        waitForText("يرجى إدخال البريد الإلكتروني وكلمة المرور.")

        field(0).performTextInput(adminEmail)
        field(1).performTextInput("wrong-password")
        rule.onNodeWithText("دخول إلى لوحة الإدارة").performClick()
        waitForText("كلمة المرور غير صحيحة")
        waitForRow("admin_access_logs") { it.optString("username") == adminEmail && it.optString("status") == "FAILED" }
        assertEquals(Screen.AdminLogin, viewModel.currentScreen.value)

        // The field is cleared first because performTextInput appends to whatever the field
        // already holds.
        field(1).performTextClearance()
        field(1).performTextInput(adminPassword)
        rule.onNodeWithText("دخول إلى لوحة الإدارة").performClick()
        rule.waitUntil(20_000) { viewModel.currentScreen.value == Screen.AdminPanel }
        assertTrue(viewModel.isAdminLoggedIn().value)
        waitForRow("admin_access_logs") { it.optString("status") == "SUCCESS" }

        tab("السجلات والمكونات")
        waitForText("FAILED")
        waitForText("SUCCESS")

        leavePanel()
        // Leaving the panel must also clear the admin login flag.
        assertFalse(viewModel.isAdminLoggedIn().value)
    }

    @Test
    fun anAccountTheCodeDoesNotNameAsAdminIsRefused() {
        // An ordinary account with a correct password must still be refused, and the refusal
        // logged.
        val email = "user-${System.nanoTime()}@mail.example"
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "Pass#1234")
        openAdminLogin()
        field(0).performTextInput(email)
        field(1).performTextInput("Pass#1234")
        rule.onNodeWithText("دخول إلى لوحة الإدارة").performClick()
        waitForText("لا يملك صلاحيات الإدارة")
        waitForRow("admin_access_logs") { it.optString("username") == email && it.optString("status") == "FAILED" }
        assertFalse(viewModel.isAdminLoggedIn().value)
    }

    @Test
    fun anAdminAddressWhoseMailboxIsNotVerifiedIsRefused() {
        // The test expects this address to pass the admin check and to fail only because its
        // mailbox is unverified.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("owner@app.example", "Pass#1234")
        openAdminLogin()
        field(0).performTextInput("owner@app.example")
        field(1).performTextInput("Pass#1234")
        rule.onNodeWithText("دخول إلى لوحة الإدارة").performClick()
        waitForText("يرجى تأكيد البريد الإلكتروني أولاً.")
        waitForRow("admin_access_logs") { it.optString("username") == "owner@app.example" && it.optString("status") == "FAILED" }
        assertFalse(viewModel.isAdminLoggedIn().value)
    }
}

/** J31: a suspended user is refused at log-in with the suspended notice. */
class AdminUsersTest : AdminTestBase() {
    /**
     * The nanoTime suffix gives each run a fresh address, so the create in seedRows is not
     * refused.
     */
    private val email = "khaled-${System.nanoTime()}@mail.example"

    override fun seedRows() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "Pass#1234")
        backend.insert("users", row("id" to "u2", "email" to email, "username" to "khaled", "name" to "خالد", "status" to "ACTIVE"))
    }

    @Test
    fun suspendedUserIsRefusedAtLogIn() {
        loginAsAdmin()
        waitForText("خالد")
        // onNodeWithText fails when more than one node matches. Typing the e-mail into the first
        // field must therefore leave a single suspend button, the one for u2.
        field(0).performTextInput(email)
        rule.onNodeWithText("تعليق").performClick()
        waitForRow("users") { it.optString("id") == "u2" && it.optString("status") == "SUSPENDED" }

        leavePanel()
        // The admin session ends first, then u1 logs out, so the suspended account can try to log
        // in from the Auth screen.
        openDrawerItem("تسجيل الخروج")
        rule.waitUntil(10_000) { viewModel.currentScreen.value == Screen.Auth }
        field(0).performTextInput(email)
        field(1).performTextInput("Pass#1234")
        rule.onNodeWithText("دخول").performClick()
        // The refusal is checked both in the view model's notice state and in the text shown. The
        // app must also stay on Auth.
        rule.waitUntil(15_000) { viewModel.bannedAccountNotice.value?.status == "SUSPENDED" }
        waitForText("تم حظر هذا الحساب من قبل إدارة المنصة")
        assertEquals(Screen.Auth, viewModel.currentScreen.value)
    }
}

/** J32: a hidden category leaves the Dashboard; delete archives, and the archived one is purged. */
class AdminCategoriesTest : AdminTestBase() {
    override fun seedRows() {
        // With a single category, the panel shows only one hide icon and one delete icon.
        backend.insert("categories", row("name_ar" to "مطاعم", "is_visible" to true))
    }

    @Test
    fun hiddenCategoryLeavesTheDashboardAndAnArchivedOneIsPurged() {
        loginAsAdmin()
        tab("الأقسام")
        waitForText("مطاعم")
        rule.onNodeWithContentDescription("إخفاء").performClick()
        waitForRow("categories") { !it.optBoolean("is_visible", true) }
        // Once the hidden row is synced back, the repository's categories flow must hold no
        // category.
        rule.waitUntil(10_000) { runBlocking { viewModel.repository.categories.first() }.isEmpty() }

        // The delete icon is found by its description and the dialog's button by its text.
        // Deleting only archives the row by setting is_deleted, and the archived row then offers
        // permanent deletion.
        rule.onNodeWithContentDescription("حذف").performClick()
        rule.onNodeWithText("حذف").performClick()
        waitForRow("categories") { it.optBoolean("is_deleted") }
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("حذف نهائي").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("حذف نهائي").performClick()
        rule.onNodeWithText("حذف نهائياً").performClick()
        // Permanent deletion removes the row from the table.
        rule.waitUntil(10_000) { backend.rows("categories").isEmpty() }
        // The last category leaves the panel's list too.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("مطاعم").fetchSemanticsNodes().isEmpty() }

        leavePanel()
        waitForText("الأقسام")
        // After the panel is left, the Dashboard must no longer list the category.
        assertTrue(rule.onAllNodesWithText("مطاعم").fetchSemanticsNodes().isEmpty())
    }

    /** An action cancelled as its section leaves the composition shows no banner; a real failure shows its message. */
    @Test
    fun aCancelledActionShowsNoBannerAndAFailureShowsItsMessage() {
        rule.waitUntil(15_000) { viewModel.currentScreen.value == Screen.Dashboard }
        // With Unconfined, adminAction's block starts at once on this thread, so it is already
        // suspended in awaitCancellation when cancel runs. The cancellation must leave appFeedback
        // null.
        val left = CoroutineScope(Dispatchers.Unconfined)
        left.adminAction(viewModel, "تم حفظ القسم") { awaitCancellation() }
        left.cancel()
        rule.waitForIdle()
        assertNull(viewModel.appFeedback.value)
        // error throws with the given message. The feedback must carry that same message, with
        // isSuccess false.
        CoroutineScope(Dispatchers.Unconfined).adminAction(viewModel, "تم حفظ القسم") { error("فشل حفظ القسم") }
        rule.waitUntil(5_000) { viewModel.appFeedback.value?.let { it.message == "فشل حفظ القسم" && !it.isSuccess } == true }
    }
}

/** J33 (with the audit log of J39): a product and its page archived from the panel. */
class AdminPagesTest : AdminTestBase() {
    override fun seedRows() {
        // The page id returned by the insert links the product to the page.
        val page = backend.insert("pages", row("owner_id" to "u1", "category_id" to 1, "name" to "متجر الأقلام")).getLong("id")
        backend.insert("products", row("page_id" to page, "title" to "قلم حبر", "description" to "", "price" to 2.0, "currency" to "USD"))
    }

    @Test
    fun archivedProductAndPageAreMarkedAndTheAuditLogShowsIt() {
        loginAsAdmin()
        tab("الصفحات والمنتجات")
        waitForText("متجر الأقلام")
        rule.onNodeWithText("المنتجات").performClick()
        waitForText("قلم حبر")
        // Archiving marks the product row, writes an audit entry naming the product, and turns the
        // button into a restore button.
        rule.onNodeWithText("أرشفة المنتج").performClick()
        waitForRow("products") { it.optBoolean("is_deleted") }
        waitForRow("audit_logs") { it.optString("action").contains("قلم حبر") }
        waitForText("استعادة المنتج")

        // The page is archived the same way, with is_deleted set and a restore button shown.
        rule.onNodeWithText("أرشفة الصفحة").performClick()
        waitForRow("pages") { it.optBoolean("is_deleted") }
        waitForText("استعادة الصفحة")

        tab("السجلات والمكونات")
        // The audit log tab must list the entry naming the archived product.
        rule.onNodeWithText("سجل الرقابة").performClick()
        waitForText("قلم حبر")
    }
}

/** J34: a resolved report shows RESOLVED; a dismissed one, the last, leaves the list. */
class AdminReportsTest : AdminTestBase() {
    override fun seedRows() {
        val page = backend.insert("pages", row("owner_id" to "u9", "category_id" to 1, "name" to "متجر مخالف")).getLong("id")
        backend.insert("reports", row("user_id" to "u1", "page_id" to page, "reason" to "أسعار مضللة", "status" to "PENDING"))
    }

    @Test
    fun resolvedReportShowsResolvedAndTheDismissedLastOneLeaves() {
        loginAsAdmin()
        tab("البلاغات")
        waitForText("أسعار مضللة")
        waitForText("متجر مخالف")
        // Resolving sets the row's status to RESOLVED and changes the label shown on the report.
        rule.onNodeWithText("Resolve").performClick()
        waitForRow("reports") { it.optString("status") == "RESOLVED" }
        waitForText("تم الحل")
        // Deleting the only report must empty both the table and the list.
        rule.onNodeWithContentDescription("حذف البلاغ").performClick()
        rule.waitUntil(15_000) { backend.rows("reports").isEmpty() && rule.onAllNodesWithText("أسعار مضللة").fetchSemanticsNodes().isEmpty() }
    }
}

/** J35: the system errors of the server, with their severity and source. */
class AdminSystemErrorsTest : AdminTestBase() {
    override fun seedRows() {
        // Each seeded column value (message, severity and source) is expected to show in the
        // errors tab.
        backend.insert("system_errors", row("severity" to "CRITICAL", "source" to "SUPABASE", "error_message" to "Permanent delete category failed: HTTP 500",
            "function_name" to "perform", "screen" to "AdminPanel"))
    }

    @Test
    fun systemErrorsAreListed() {
        loginAsAdmin()
        tab("أخطاء النظام")
        waitForText("Permanent delete category failed: HTTP 500")
        waitForText("CRITICAL")
        waitForText("SUPABASE")
    }
}

/** J36: a channel added through SupportChannelEditDialog, then hidden. */
class AdminSupportChannelsTest : AdminTestBase() {
    @Test
    fun addedChannelIsStoredAndCanBeHidden() {
        loginAsAdmin()
        tab("قنوات الدعم")
        rule.onNodeWithText("إضافة قناة دعم").performClick()
        rule.onNodeWithText("📸 إنستغرام").performClick()
        // The field is cleared because picking a platform may fill it, and performTextInput
        // appends.
        field(0).performTextClearance()
        field(0).performTextInput("إنستغرام المتجر")
        rule.onNodeWithText("حفظ الإضافة").performClick()
        // The platform stored is the one picked from the options, saved under the typed name.
        waitForRow("support_channels") { it.optString("name_ar") == "إنستغرام المتجر" && it.optString("platform") == "INSTAGRAM" }
        // After the reload only the server's channel is listed.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("إخفاء القناة").fetchSemanticsNodes().size == 1 }
        // Only one hide button exists at this point, so onNodeWithContentDescription finds a
        // single node.
        rule.onNodeWithContentDescription("إخفاء القناة").performClick()
        waitForRow("support_channels") { !it.optBoolean("is_visible", true) }
    }
}

/** J37: a blank message is refused; a notification to ALL reaches a user's notifications. */
class AdminNotificationsTest : AdminTestBase() {
    @Test
    fun notificationToAllReachesAUser() {
        loginAsAdmin()
        tab("الإشعارات")
        rule.onNodeWithText("إرسال الإشعار").performClick()
        // The blank send is refused on screen and writes no row.
        waitForText("لا يمكن إرسال إشعار فارغ")
        assertTrue(backend.rows("notifications").isEmpty())

        // Field 0 takes the title and field 1 the message, as the row and repository checks below
        // confirm.
        field(0).performTextInput("عرض خاص")
        field(1).performTextInput("خصم على كل المتاجر")
        rule.onNodeWithText("إرسال الإشعار").performClick()
        waitForRow("notifications") { it.optString("user_id") == "ALL" && it.optString("message") == "خصم على كل المتاجر" }
        // A notification addressed to ALL must appear among u1's notifications.
        val forUser = runBlocking { viewModel.repository.getNotificationsForUser("u1").first() }
        assertTrue(forUser.any { it.title == "عرض خاص" })
    }
}

/** J38: a published update is found by fetchLatestAppUpdate. */
class AdminAppUpdateTest : AdminTestBase() {
    @Test
    fun publishedUpdateIsFound() {
        loginAsAdmin()
        tab("نشر تحديث")
        // The values go into fields 0 to 5 in order. The version code, APK URL and size are read
        // back through fetchLatestAppUpdate below.
        listOf("7", "2.0.0", "https://files.example/app-2.0.0.apk", "إصدار الصيف", "18.5", "إصلاحات وتحسينات")
            .forEachIndexed { i, text -> field(i).performTextInput(text) }
        // The publish label of ComposableSingletons.AppUpdateComponents, as written there.
        rule.onNodeWithText("\u062d\u0641\u0638 \u0648\u0646\u0634\u0631 \u0627\u0644\u062a\u062d\u062f\u064a\u062b", substring = true).performScrollTo().performClick()
        // The published row must carry version code 7 and be active.
        waitForRow("app_updates") { it.optInt("version_code") == 7 && it.optBoolean("is_active") }
        val latest = runBlocking { viewModel.repository.fetchLatestAppUpdate() }
        assertEquals(7, latest?.versionCode)
        assertEquals("https://files.example/app-2.0.0.apk", latest?.apkUrl)
        // The size is compared as a double within 0.001, and a missing update counts as 0.0.
        assertEquals(18.5, latest?.fileSizeMb ?: 0.0, 0.001)
    }
}

/** J39: an app component's visibility and style written to its row. */
class AdminComponentsTest : AdminTestBase() {
    override fun seedRows() {
        // The component starts visible, with a colour and a radius that the test then overwrites.
        backend.insert("app_components", row("name" to "بانر الرئيسية", "is_visible" to true, "color_hex" to "#FFB300", "radius_dp" to 8))
    }

    @Test
    fun componentVisibilityAndStyleAreSaved() {
        loginAsAdmin()
        tab("السجلات والمكونات")
        rule.onNodeWithText("مكونات التطبيق").performClick()
        waitForText("بانر الرئيسية")
        // The component's visibility switch is the only toggleable node on this tab.
        rule.onNode(isToggleable()).performClick()
        waitForRow("app_components") { !it.optBoolean("is_visible", true) }
        field(0).performTextClearance()
        field(0).performTextInput("#E53935")
        field(1).performTextClearance()
        // Field 0 takes the colour hex and field 1 the radius, as the saved row shows.
        field(1).performTextInput("16")
        // The typed style shows on the dark card.
        assertEquals(TextWhite, textColor("#E53935"))
        rule.onNodeWithText("حفظ النمط").performClick()
        // Saving the style must write both the new colour and the new radius.
        waitForRow("app_components") { it.optString("color_hex") == "#E53935" && it.optInt("radius_dp") == 16 }
    }
}

/** J40: the inbox with its unread count, mark all read, and an admin reply that reaches the user's chat. */
class AdminChatInboxTest : AdminTestBase() {
    override fun seedRows() {
        // The timestamp of 1,000 is earlier than the second message's 2,000, which fixes their
        // order in the final check.
        backend.insert("chat_messages", row("sender_id" to "u1", "receiver_id" to "ADMIN", "message" to "أحتاج مساعدة في طلبي",
            "is_read" to false, "timestamp" to 1_000L))
    }

    @Test
    fun adminReplyReachesTheUsersChat() {
        loginAsAdmin()
        // The tab title carries the unread count, so it waits for the seeded unread message to be
        // counted.
        waitForText("المحادثات (1)")
        tab("المحادثات (1)")
        waitForText("أحتاج مساعدة في طلبي")
        rule.onNodeWithText("تحديد الكل كمقروء").performClick()
        // Marking all as read must reach the table, not just the local list.
        waitForRow("chat_messages") { it.optString("sender_id") == "u1" && it.optBoolean("is_read") }
        waitForText("رسائل غير مقروءة: 0")

        // A new message is marked read in the table by opening the chat, so it stays read after a sync.
        backend.insert("chat_messages", row("sender_id" to "u1", "receiver_id" to "ADMIN", "message" to "هل من جديد؟",
            "is_read" to false, "timestamp" to 2_000L))
        // The sync pulls the newly inserted unread message into local data, and the count rises to
        // 1.
        runBlocking { viewModel.repository.refreshAllFromSupabase() }
        waitForText("رسائل غير مقروءة: 1")
        // Opening the chat by the user's name from the inbox runs the chat screen's mark-read
        // effect.
        rule.onNodeWithText("سارة").performClick()
        rule.waitUntil(10_000) { viewModel.currentScreen.value == Screen.UserChat("u1") }
        // The mark-read writes is_read to the table, so the second sync below cannot bring the
        // message back as unread.
        waitForRow("chat_messages") { it.optString("message") == "هل من جديد؟" && it.optBoolean("is_read") }
        runBlocking { viewModel.repository.refreshAllFromSupabase() }
        assertEquals(0, runBlocking { viewModel.repository.getUnreadAdminMessagesCount().first() })
        // Field 0 is the chat screen's message field.
        field(0).performTextInput("تم حل المشكلة")
        rule.onNodeWithContentDescription("إرسال").performClick()
        waitForRow("chat_messages") { it.optString("sender_id") == "ADMIN" && it.optString("receiver_id") == "u1" && it.optString("message") == "تم حل المشكلة" }
        // The user's view of the chat must list all three messages oldest first: the two seeded
        // ones, then the admin's reply.
        val usersChat = runBlocking { viewModel.repository.getChatMessagesBetween("u1", "ADMIN").first() }
        assertEquals(listOf("أحتاج مساعدة في طلبي", "هل من جديد؟", "تم حل المشكلة"), usersChat.map { it.message })
    }
}
