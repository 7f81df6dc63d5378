/*
 * Runs account journeys end to end under Robolectric. The base class seeds a verified FirebaseAuth
 * account, a matching users row and a stored session, so each test starts logged in on its way to
 * the Dashboard. The base also provides helpers to type, click, wait for a screen and walk the
 * drawer. Each test acts through the UI and then checks backend rows, stored files or FirebaseAuth
 * sign-in results.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.ui.Screen
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Logged in (stored session) as a verified Firebase stand-in account with a users row; helpers to drive the drawer. */
abstract class AccountTestBase : AppTestBase() {
    val auth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * The time-based suffix keeps addresses apart between tests, since a second create with a
     * taken address is refused. The modulo leaves up to 1,000,000 values, so a clash is unlikely
     * but not impossible.
     */
    val email = "acc${System.nanoTime() % 1_000_000}@mail.example"
    val password = "Start1234"
    lateinit var uid: String

    override fun seed() {
        // The steps run in this order because the row and the session both need the new uid, and
        // the account must already be verified. Applying the oobCode of the last matching
        // VERIFY_EMAIL mail verifies the mailbox.
        val user = auth.createUserWithEmailAndPassword(email, password).result.user!!
        user.sendEmailVerification()
        auth.applyActionCode(auth.sentEmails.last { it.email == email && it.type == "VERIFY_EMAIL" }.oobCode)
        uid = user.uid
        backend.insert("users", row("id" to uid, "email" to email, "username" to "sara_acc", "name" to "سارة", "status" to "ACTIVE"))
        storeSession(uid)
        seedRows()
    }

    open fun seedRows() {}

    /**
     * performTextReplacement replaces the field's text instead of appending to it, so retyping a
     * field, as the password test does, leaves only the new text.
     */
    fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    fun click(text: String) {
        val node = rule.onNodeWithText(text)
        // Scrolled to first when it sits in a scrolling column (a form, the drawer).
        try { node.performScrollTo() } catch (_: AssertionError) {}
        closeFeedback()
        node.performClick()
    }
    /**
     * This polls for up to 15 seconds and fails the test with a timeout if the screen never
     * appears.
     */
    fun waitForScreen(screen: Screen) = rule.waitUntil(15_000) { viewModel.currentScreen.value == screen }
    /**
     * Returns true when at least one node's text contains the given text.
     */
    fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** From the Dashboard: the menu, then the drawer item [label]. */
    fun openDrawerItem(label: String, screen: Screen) {
        waitForScreen(Screen.Dashboard)
        rule.waitForIdle()
        // A dialog with this button may be showing on the Dashboard. Tapping it when present
        // clears the way to the menu button.
        if (shown("لاحقاً")) rule.onNodeWithText("لاحقاً").performClick()
        rule.onNodeWithContentDescription("Menu").performClick()
        click(label)
        waitForScreen(screen)
        rule.waitForIdle()
    }

    /** Android's back key. */
    fun back() {
        // onBackPressed must run on the UI thread. waitForIdle then lets the resulting navigation
        // settle.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }
}

/** J23 profile, J24 password, e-mail and account deletion. */
class AccountTest : AccountTestBase() {

    @Test
    fun profileNameAndPickedAvatarAreSavedAndShown() {
        // The temp file holds three known bytes, so the uploaded object can be compared with it
        // byte for byte.
        val picked = File.createTempFile("avatar", ".png").apply { writeBytes(byteArrayOf(7, 8, 9)) }
        openDrawerItem("الملف الشخصي", Screen.Profile)
        waitForText("sara_acc")
        type("الاسم", "ليلى")
        rule.onNodeWithContentDescription("اختيار صورة: الصورة الشخصية").performScrollTo().performClick()
        // Robolectric records the picker intent instead of starting it. Feeding back RESULT_OK
        // with the file's Uri plays the user's choice.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        click("حفظ التعديلات")

        // The saved avatar is a public storage URL under the avatars bucket. The part after this
        // prefix is the object path, which is used to read the stored bytes back.
        val prefix = "${backend.url}/storage/v1/object/public/avatars/"
        rule.waitUntil(15_000) { backend.rows("users").single().optString("avatar").startsWith(prefix) }
        val row = backend.rows("users").single()
        assertEquals("ليلى", row.getString("name"))
        assertArrayEquals(picked.readBytes(), backend.file("avatars", row.getString("avatar").removePrefix(prefix)))
        // The profile card shows the saved name and the uploaded avatar's URL.
        waitForText(row.getString("avatar"))
        assertTrue(rule.onAllNodesWithText("ليلى").fetchSemanticsNodes().size >= 2)
    }

    @Test
    fun passwordChangeRefusesShortAndMismatchedThenLogsInWithTheNewOne() {
        openDrawerItem("إعدادات الحساب", Screen.AccountSettings)
        click("تغيير كلمة المرور")
        waitForScreen(Screen.ChangePassword)
        // "Ab1" has 3 characters, below the 8-character minimum named in the message. The second
        // try has a valid length, but the confirmation differs in its last digit.
        type("كلمة المرور الجديدة", "Ab1")
        type("تأكيد كلمة المرور", "Ab1")
        click("حفظ كلمة المرور")
        waitForText("يجب أن تكون كلمة المرور 8 أحرف على الأقل")
        type("كلمة المرور الجديدة", "Changed123")
        type("تأكيد كلمة المرور", "Changed124")
        click("حفظ كلمة المرور")
        waitForText("غير متطابقتين")
        // Still being on ChangePassword shows that the mismatch blocked the save.
        assertEquals(Screen.ChangePassword, viewModel.currentScreen.value)
        type("تأكيد كلمة المرور", "Changed123")
        click("حفظ كلمة المرور")
        waitForScreen(Screen.AccountSettings)

        // Logging out and back in with the new password shows the change reached FirebaseAuth and
        // not just the form.
        rule.runOnUiThread { viewModel.logoutUser() }
        waitForScreen(Screen.Auth)
        type("البريد الإلكتروني", email)
        type("كلمة المرور", "Changed123")
        click("دخول")
        waitForScreen(Screen.Dashboard)
    }

    @Test
    fun emailChangeIsCheckedThenSaved() {
        openDrawerItem("إعدادات الحساب", Screen.AccountSettings)
        click("تغيير البريد الإلكتروني")
        waitForScreen(Screen.ChangeEmail)
        type("البريد الإلكتروني الجديد", "not-an-email")
        click("حفظ البريد الإلكتروني")
        waitForText("يرجى إدخال بريد إلكتروني بصيغة صحيحة")
        // Prefixing the old address keeps the new one as unique as the old.
        val newEmail = "new_$email"
        type("البريد الإلكتروني الجديد", newEmail)
        click("حفظ البريد الإلكتروني")
        waitForScreen(Screen.AccountSettings)
        // single() also asserts that there is exactly one users row.
        assertEquals(newEmail, backend.rows("users").single().getString("email"))
        waitForText("الحساب: $newEmail")

        // The new e-mail logs in with the same password; the old one is refused.
        rule.runOnUiThread { viewModel.logoutUser() }
        waitForScreen(Screen.Auth)
        type("البريد الإلكتروني", email)
        type("كلمة المرور", password)
        click("دخول")
        waitForText("البريد الإلكتروني أو كلمة المرور غير صحيحة.")
        type("البريد الإلكتروني", newEmail)
        click("دخول")
        waitForScreen(Screen.Dashboard)
    }

    @Test
    fun deletingTheAccountAfterConfirmationLeadsToSignIn() {
        openDrawerItem("إعدادات الحساب", Screen.AccountSettings)
        click("حذف الحساب")
        waitForScreen(Screen.DeleteAccount)
        click("حذف حسابي")
        click("تأكيد الحذف")
        waitForScreen(Screen.Auth)
        // Both the users row and the FirebaseAuth account must be gone. A fresh sign-in must end
        // with an exception.
        assertTrue(backend.rows("users").none { it.getString("id") == uid })
        assertTrue(auth.signInWithEmailAndPassword(email, password).exception != null)
    }
}
