/*
 * Drives the signed-in app through its drawer, the language and theme settings, the update flow
 * and the support chat, with each class overriding seedRows to insert the backend rows its tests
 * read. Tests navigate with openDrawerItem and back, then check the screen's texts together with
 * the view model's screen or the repository's stored values. AppUpdateTest also checks files
 * written under filesDir and the intents the activity starts, and SupportTest checks that backend
 * chat rows and the repository's list agree id for id.
 */
package com.example

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.data.database.languageFlow
import com.example.ui.Screen
import com.example.ui.theme.TextBlack
import com.example.ui.theme.TextWhite
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J2 drawer (with J28's pages), J25 language and theme. */
class SettingsTest : AccountTestBase() {
    override fun seedRows() {
        // The installed version (manifest versionCode 1) is the published one: nothing to update.
        backend.insert("app_updates", row("version_code" to 1, "version_name" to "1.0.0", "apk_url" to "${backend.url}/x.apk", "is_active" to true))
        // The support screen must show this English name once the app is switched to English, and
        // only the Arabic name before that.
        backend.insert("support_channels", row("name_ar" to "واتساب الدعم", "name_en" to "WhatsApp Support", "platform" to "WHATSAPP", "contact_value" to "+9647700000001"))
    }

    @Test
    fun eachDrawerItemOpensItsScreen() {
        // Each screen is left with back() so that the next item is opened from the same starting
        // point.
        openDrawerItem("الملف الشخصي", Screen.Profile); back()
        openDrawerItem("إعدادات الحساب", Screen.AccountSettings); back()
        openDrawerItem("إعدادات اللغة", Screen.LanguageSettings); back()
        openDrawerItem("تحديث التطبيق", Screen.AppUpdate)
        waitForText("تطبيقك محدث بالكامل!")
        // The installed build is shown as its name plus its code in brackets, 1.0.0 (1).
        waitForText("الإصدار المثبت: 1.0.0 (1)")
        back()
        openDrawerItem("الدعم الفني", Screen.Support); back()
        openDrawerItem("سياسة الخصوصية", Screen.PrivacyPolicy)
        waitForText("البيانات التي نجمعها")
        rule.onNodeWithContentDescription("رجوع").performClick()
        openDrawerItem("عن المنصة", Screen.AboutPlatform)
        waitForText("منصة عربية تجمع المتاجر")
        rule.onNodeWithContentDescription("رجوع").performClick()
        // The header (the account's e-mail) opens the profile too; Home returns to the root.
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText(email).performClick()
        waitForScreen(Screen.Profile)
        // The view model is put on Dashboard directly, on the UI thread, and the home item must
        // keep it there.
        rule.runOnUiThread { viewModel.navigateTo(Screen.Dashboard) }
        openDrawerItem("الرئيسية", Screen.Dashboard)
        // On the first screen the back key leaves the app.
        back()
        assertEquals(Screen.Dashboard, viewModel.currentScreen.value)
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "ar")
    fun englishAndDarkThemeAreApplied() {
        openDrawerItem("إعدادات اللغة", Screen.LanguageSettings)
        assertEquals("ar", runBlocking { viewModel.repository.languageFlow.first() })
        assertEquals(TextBlack, textColor("مظهر التطبيق"))
        click("English")
        click("🌙 داكن")
        // The label's text colour is TextBlack under the light theme, and it is polled until it
        // turns TextWhite.
        rule.waitUntil(15_000) { textColor("مظهر التطبيق") == TextWhite }
        assertEquals("en", runBlocking { viewModel.repository.appLanguage.first() })
        assertEquals("DARK", runBlocking { viewModel.repository.appTheme.first() })
        // The support channels now show their English names.
        back()
        openDrawerItem("الدعم الفني", Screen.Support)
        waitForText("WhatsApp Support")
        assertTrue(rule.onAllNodesWithText("واتساب الدعم").fetchSemanticsNodes().isEmpty())
    }
}

/** J26: a higher published version is found, downloaded with progress into the app's files, and handed to the installer. */
class AppUpdateTest : AccountTestBase() {
    /**
     * The array holds 300,000 bytes cycling from 0 to 250, so a truncated or reordered download
     * fails the byte comparison; in the progress text the size rounds to 0.3 MB.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }

    /**
     * Uploads bytes to the storage object apks/app-<code>.apk and inserts an active app_updates
     * row whose apk_url is that object's public path; publish(2, ...) gives
     * .../object/public/apks/app-2.apk.
     */
    private fun publish(code: Int, name: String, bytes: ByteArray) {
        val put = Request.Builder().url("${backend.url}/storage/v1/object/apks/app-$code.apk")
            .post(bytes.toRequestBody("application/vnd.android.package-archive".toMediaType())).build()
        // execute blocks until the upload finishes, so the file exists before its row is inserted.
        OkHttpClient().newCall(put).execute().close()
        backend.insert("app_updates", row(
            "version_code" to code, "version_name" to name, "title" to "تحسينات الأداء",
            "apk_url" to "${backend.url}/storage/v1/object/public/apks/app-$code.apk", "is_active" to true
        ))
    }

    override fun seedRows() = publish(2, "1.1.0", apk)

    /**
     * Takes the next started intent from Robolectric's queue, checks that it is an ACTION_VIEW of
     * the APK MIME type, and returns its data URI.
     */
    private fun installedFile() =
        shadowOf(rule.activity).nextStartedActivity.also {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("application/vnd.android.package-archive", it.type)
        }.data.toString()

    @Test
    fun newerVersionIsDownloadedAndInstalled() {
        openDrawerItem("تحديث التطبيق", Screen.AppUpdate)
        waitForText("تحديث جديد متوفر 🚀")
        waitForText("الإصدار 1.1.0 (2)")
        click("تحديث وتثبيت الآن ⬇️")
        waitForText("اكتمل التنزيل 100% (0.3 / 0.3 MB)")
        // The download is written under filesDir/updates, in a file named by version code, and
        // must equal the published bytes exactly.
        assertArrayEquals(apk, File(context.filesDir, "updates/update-2.apk").readBytes())

        rule.onAllNodesWithText("فتح وتنزيل الرابط عبر المتصفح 🌐")[0].performClick()
        assertEquals("${backend.url}/storage/v1/object/public/apks/app-2.apk", shadowOf(rule.activity).nextStartedActivity.data.toString())

        rule.onAllNodesWithText("اكتمل التنزيل - تثبيت الآن 📲")[0].performClick()
        // The installer receives a content URI from the app's file provider for
        // updates/update-2.apk, not a file path.
        assertEquals("content://com.example.fileprovider/updates/update-2.apk", installedFile())

        // A still newer version found by a re-check is not taken as downloaded: it is fetched and installed itself.
        val newer = ByteArray(100_000) { 7 }
        publish(3, "1.2.0", newer)
        rule.onAllNodesWithContentDescription("Refresh")[0].performClick()
        waitForText("الإصدار 1.2.0 (3)")
        assertTrue(!shown("اكتمل التنزيل"))
        rule.onAllNodesWithText("تحديث وتثبيت الآن ⬇️")[0].performClick()
        waitForText("اكتمل التنزيل 100%")
        assertArrayEquals(newer, File(context.filesDir, "updates/update-3.apk").readBytes())
        rule.onAllNodesWithText("اكتمل التنزيل - تثبيت الآن 📲")[0].performClick()
        assertEquals("content://com.example.fileprovider/updates/update-3.apk", installedFile())
    }
}

/** J27 support channels, J29 the chat with support. */
class SupportTest : AccountTestBase() {
    override fun seedRows() {
        backend.insert("support_channels", row("name_ar" to "تليجرام الدعم", "platform" to "TELEGRAM", "contact_value" to "@osman_help", "sort_order" to 1))
        // This single unread message from ADMIN is the first backend row, the one that drop(1)
        // below skips.
        backend.insert("chat_messages", row("sender_id" to "ADMIN", "receiver_id" to uid, "message" to "أهلاً بك", "is_read" to false, "timestamp" to 1L))
    }

    @Test
    fun aChannelOpensItsPlatform() {
        openDrawerItem("الدعم الفني", Screen.Support)
        waitForText("تليجرام الدعم")
        click("تليجرام الدعم")
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("tg://resolve?domain=osman_help", opened.data.toString())
    }

    @Test
    fun twoMessagesAreSentAndTheHistoryDeleted() {
        openDrawerItem("الدعم الفني", Screen.Support)
        click("محادثة فريق الدعم")
        waitForScreen(Screen.UserChat("ADMIN"))
        waitForText("أهلاً بك")
        // Opening the chat marks support's message read.
        rule.waitUntil(5_000) { viewModel.repository.allChatMessages.value.single().isRead && backend.rows("chat_messages").single().getBoolean("is_read") }

        // A blank message is not sent; each sent one reaches the backend and, synced back, the list.
        for (message in listOf("   ", "مرحباً", "أحتاج مساعدة")) {
            rule.onNodeWithText("اكتب رسالتك...").performTextReplacement(message)
            rule.onNodeWithContentDescription("إرسال").performClick()
            // The wait ends only when the backend holds the message and the repository's message
            // ids equal the backend's ids in the same order.
            if (message.isNotBlank()) rule.waitUntil(15_000) {
                val rows = backend.rows("chat_messages")
                rows.any { it.getString("message") == message } &&
                    viewModel.repository.allChatMessages.value.map { it.id } == rows.map { it.getLong("id") }
            }
        }
        waitForText("أحتاج مساعدة")
        val sent = backend.rows("chat_messages").drop(1)
        // Exactly two sent rows, in this order, show that the blank message never reached the
        // backend.
        assertEquals(listOf("مرحباً", "أحتاج مساعدة"), sent.map { it.getString("message") })
        assertTrue(sent.all { it.getString("sender_id") == uid && it.getString("receiver_id") == "ADMIN" })

        rule.onNodeWithContentDescription("حذف المحادثة").performClick()
        click("تأكيد الحذف")
        // The backend must end with no chat rows at all, the seeded ADMIN message included.
        rule.waitUntil(15_000) { backend.rows("chat_messages").isEmpty() }
        waitForText("لا توجد رسائل بعد")
    }

    @Test
    fun aHistoryTheServerKeepsIsReportedAsNotDeleted() {
        // With DELETE refused for chat_messages, the app must report the failure, and the seeded
        // row stays.
        backend.refuse("chat_messages", "DELETE")
        openDrawerItem("الدعم الفني", Screen.Support)
        click("محادثة فريق الدعم")
        waitForText("أهلاً بك")
        rule.onNodeWithContentDescription("حذف المحادثة").performClick()
        click("تأكيد الحذف")
        waitForText("تعذر حذف المحادثة من السحابة")
        assertEquals(1, backend.rows("chat_messages").size)
    }
}
