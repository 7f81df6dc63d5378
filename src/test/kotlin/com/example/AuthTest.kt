/*
 * Drives the sign-up, e-mail verification, log-in, lock-out, ban, Google sign-in, password reset
 * and log-out paths of MainActivity. Each test checks three things: what the UI shows, which
 * screen the ViewModel reports, and what the backend tables and the mails recorded by the
 * FirebaseAuth instance hold afterwards. seed gives each test three users rows, two of them keyed
 * by the uid of a verified FirebaseAuth account that account creates, so logging in by e-mail
 * finds a matching row. No session is stored, so each test starts on Screen.Auth and drives the
 * form through helpers that wait on text or screen state rather than sleeping.
 */
package com.example

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.ui.Screen
import com.google.firebase.auth.FirebaseAuth
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import stubs.credentials.GoogleAccountPickerStandIn

/** J5–J11: register, verify, log in, Google sign-in, forgot password, log out, from MainActivity. */
class AuthTest : AppTestBase() {
    private val auth = FirebaseAuth.getInstance()
    private val stamp = System.nanoTime() % 1_000_000
    private val password = "Secret123"
    private val activeEmail = "active$stamp@mail.example"
    private val bannedEmail = "banned$stamp@mail.example"

    /**
     * u_taken has no FirebaseAuth account and only serves the duplicate-username check; the other
     * two rows take their id from account, so the row id equals the uid the app signs in with.
     */
    override fun seed() {
        backend.insert("users", row("id" to "u_taken", "email" to "taken@mail.example", "username" to "taken_name", "name" to "محجوز", "status" to "ACTIVE"))
        backend.insert("users", row("id" to account(activeEmail), "email" to activeEmail, "username" to "active$stamp", "name" to "نشط", "status" to "ACTIVE"))
        backend.insert("users", row("id" to account(bannedEmail), "email" to bannedEmail, "username" to "banned$stamp", "name" to "محظور", "status" to "BANNED"))
    }

    /** A verified Firebase stand-in account; returns its uid. */
    private fun account(email: String): String {
        // Reads the Task's result at once, which needs the account to exist by the time the call
        // returns.
        val user = auth.createUserWithEmailAndPassword(email, password).result.user!!
        user.sendEmailVerification()
        openVerificationLink(email)
        // Signing out here means the activity starts with no signed-in FirebaseAuth user.
        auth.signOut()
        return user.uid
    }

    private fun openVerificationLink(email: String) {
        // Takes the newest VERIFY_EMAIL mail for the address, so after a resend the latest code is
        // applied; last throws when no such mail was recorded.
        auth.applyActionCode(auth.sentEmails.last { it.email == email && it.type == "VERIFY_EMAIL" }.oobCode)
    }

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    /**
     * Scrolls first, then closes the feedback banner that may now cover the target, then clicks.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().also { closeFeedback() }.performClick()
    /**
     * Compares with ==, so a screen that carries arguments has to match them exactly.
     */
    private fun waitForScreen(screen: Screen) = rule.waitUntil(15_000) { viewModel.currentScreen.value == screen }
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Replaces rather than appends both fields, so repeated calls leave only the new values; it
     * then waits until expect appears anywhere as a substring.
     */
    private fun logIn(email: String, pass: String, expect: String) {
        type("البريد الإلكتروني", email)
        type("كلمة المرور", pass)
        click("دخول")
        waitForText(expect)
    }

    @Test
    fun registerVerifyAndLogOut() {
        val email = "new$stamp@mail.example"
        waitForScreen(Screen.Auth)
        click("ليس لديك حساب؟ أنشئ حساباً جديداً")
        click("إنشاء الحساب")
        waitForText("اسم المستخدم (Username) مطلوب")
        assertTrue(shown("البريد الإلكتروني مطلوب"))

        // taken_name is the seeded u_taken username, so this attempt has to fail on the duplicate
        // check.
        type("اسم المستخدم", "taken_name")
        type("البريد الإلكتروني", email)
        type("كلمة المرور", "Newpass123")
        type("تأكيد كلمة المرور", "Newpass123")
        assertTrue(shown("قوة كلمة المرور: متوسطة"))
        click("إنشاء الحساب")
        waitForText("اسم المستخدم هذا مستخدم بالفعل")

        type("اسم المستخدم", "user_$stamp")
        click("إنشاء الحساب")
        // Checked with is, so the wait does not depend on what EmailVerification carries.
        rule.waitUntil(15_000) { viewModel.currentScreen.value is Screen.EmailVerification }
        waitForText(email)

        // J7: refused before the link is opened; resend records a second mail. J5: the message clears itself.
        click("لقد أكدت بريدي، تحقق الآن")
        waitForText("لم يتم تأكيد البريد الإلكتروني بعد")
        click("إعادة إرسال رابط التأكيد")
        waitForText("تم إرسال رابط تأكيد جديد")
        assertEquals(2, auth.sentEmails.count { it.email == email && it.type == "VERIFY_EMAIL" })
        // Advances the paused main looper's clock by four seconds without real waiting, running
        // every post due by then, so a message removed by a delayed post is gone afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertFalse(shown("تم إرسال رابط تأكيد جديد"))

        openVerificationLink(email)
        click("لقد أكدت بريدي، تحقق الآن")
        waitForScreen(Screen.Dashboard)
        // The stored username is the one from the second attempt, not the refused taken_name.
        assertEquals("user_$stamp", backend.rows("users").single { it.optString("email") == email }.optString("username"))

        // J11: log out from the drawer
        rule.onNodeWithContentDescription("Menu").performClick()
        click("تسجيل الخروج")
        waitForScreen(Screen.Auth)
        // first() takes the flow's current value; null means the stored session was removed.
        assertNull(runBlocking { viewModel.repository.activeUserId.first() })
    }

    @Test
    fun wrongPasswordsLockTheLogInWithTheSecondsLeft() {
        waitForScreen(Screen.Auth)
        // Two failures stay below the limit; the right password clears them.
        repeat(2) { logIn(activeEmail, "Wrong1234", "البريد الإلكتروني أو كلمة المرور غير صحيحة") }
        assertFalse(shown("تم قفل تسجيل الدخول"))
        // The e-mail field still holds activeEmail from the last logIn, so only the password is
        // replaced.
        type("كلمة المرور", password)
        click("دخول")
        waitForScreen(Screen.Dashboard)
        assertEquals(activeEmail, runBlocking { viewModel.repository.activeUser.first() }?.email)

        viewModel.logoutUser()
        waitForScreen(Screen.Auth)
        // After the successful log-in, three failures are needed to reach the lock.
        repeat(3) { logIn(activeEmail, "Wrong1234", "البريد الإلكتروني أو كلمة المرور غير صحيحة") }
        val lock = rule.onAllNodesWithText("تم قفل تسجيل الدخول", substring = true).fetchSemanticsNodes().single()
        // Takes the digits before the seconds word in the lock text, e.g. a text ending "30 ثانية"
        // yields 30; !! fails the test when the text has no such number.
        val seconds = Regex("(\\d+) ثانية").find(lock.config[SemanticsProperties.Text].joinToString())!!.groupValues[1].toInt()
        // The range allows a second either way around 30.
        assertTrue("seconds left: $seconds", seconds in 29..31)

        // While locked even the right password is refused.
        logIn(activeEmail, password, "تم إيقاف تسجيل الدخول مؤقتاً")
        assertEquals(Screen.Auth, viewModel.currentScreen.value)
    }

    @Test
    fun bannedUserIsRefusedWithTheNoticeWhoseButtonOpensSupport() {
        waitForScreen(Screen.Auth)
        logIn(bannedEmail, password, "تم حظر هذا الحساب ⛔")
        // No session is stored for a banned account even though its Firebase credentials are
        // right.
        assertNull(runBlocking { viewModel.repository.activeUserId.first() })
        rule.onNodeWithText("التواصل مع الدعم الفني").performClick()
        waitForScreen(Screen.Support)
        // Opening support also clears the notice held by the ViewModel.
        assertNull(viewModel.bannedAccountNotice.value)
    }

    private fun signInWithGoogle() {
        // Robolectric's "credential" system service is a binder that never answers: this device has
        // none, so androidx.credentials takes the provider the manifest names.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        waitForScreen(Screen.Auth)
        click("المتابعة بحساب Google")
        waitForScreen(Screen.Dashboard)
    }

    @Test
    fun googleSignInLandsOnTheDashboardAsTheStandInAccount() {
        signInWithGoogle()
        val user = runBlocking { viewModel.repository.activeUser.first() }!!
        assertEquals(GoogleAccountPickerStandIn.Account.EMAIL, user.email)
        assertEquals(GoogleAccountPickerStandIn.Account.NAME, user.name)
        // A users row exists for the Google account's e-mail although none was seeded.
        assertTrue(backend.rows("users").any { it.optString("email") == GoogleAccountPickerStandIn.Account.EMAIL })
    }

    @Test
    fun googleSignInKeepsTheIdOfTheRowWithItsEmail() {
        // Seeds a row with the Google account's e-mail but its own id before sign-in.
        backend.insert("users", row("id" to "g_row", "email" to GoogleAccountPickerStandIn.Account.EMAIL, "username" to "g_user", "status" to "ACTIVE"))
        signInWithGoogle()
        assertEquals("g_row", runBlocking { viewModel.repository.activeUserId.first() })
        // Exactly one row holds that e-mail after sign-in, so the existing row is reused and no
        // second one is added.
        assertEquals(listOf("g_row"), backend.rows("users").filter { it.optString("email") == GoogleAccountPickerStandIn.Account.EMAIL }.map { it.getString("id") })
    }

    @Test
    fun forgotPasswordSendsTheMailOrSaysNotRegistered() {
        waitForScreen(Screen.Auth)
        click("نسيت كلمة المرور؟")
        waitForScreen(Screen.ForgotPassword)
        type("البريد الإلكتروني", activeEmail)
        click("إرسال رابط إعادة التعيين")
        waitForText("تم إرسال رابط إعادة تعيين كلمة المرور بنجاح")
        // The reset is recorded as a PASSWORD_RESET mail for the address the form sent.
        assertTrue(auth.sentEmails.any { it.email == activeEmail && it.type == "PASSWORD_RESET" })

        // On the same screen, an address with no users row gets the not-registered message instead
        // of a mail.
        type("البريد الإلكتروني", "nobody$stamp@mail.example")
        click("إرسال رابط إعادة التعيين")
        waitForText("هذا البريد الإلكتروني غير مسجل في النظام.")
    }
}
