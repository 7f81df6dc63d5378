/*
 * Exercises the browsing screens of MainActivity for a logged-in user: the Dashboard's distance
 * ordering and search, a category's sort buttons, page and product details, favourites and
 * notifications. seed stores the session for u1 and fills each table these screens read, taking
 * foreign keys from the ids insert returns. The dashboard helper waits until the synced data is on
 * screen and usually dismisses the permissions prompt. The position helpers compare on-screen
 * bounds, so what is asserted is the order the user sees.
 */
package com.example

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * J12-J17 browsing, run from MainActivity with a stored session: two categories, two located pages,
 * three products (one with an image and an attribute), a job posting and a notification.
 */
@Config(qualifiers = "w320dp-h1600dp")
class BrowseTest : AppTestBase() {
    private val farPage = "متجر الجبل"
    private val nearPage = "متجر المدينة"

    /**
     * The session is stored before the activity starts, so the app opens signed in as u1.
     */
    override fun seed() {
        backend.insert("users", row("id" to "u1", "email" to "u1@mail.example", "name" to "سارة", "status" to "ACTIVE"))
        storeSession("u1")
        backend.insert("categories", row("name_ar" to "مطاعم", "sort_order" to 1))
        // insert returns the stored row, including the id the backend assigned, which links the
        // pages below to this category.
        val cat = backend.insert("categories", row("name_ar" to "إلكترونيات", "sort_order" to 2)).getLong("id")
        // The far page is the older id but the newer page; the fetch lists the higher id first.
        val far = backend.insert("pages", row("owner_id" to "owner1", "category_id" to cat, "name" to farPage,
            "latitude" to 37.0, "longitude" to 44.0, "created_at" to 3_000L)).getLong("id")
        // The phone, WhatsApp, hours and address values here are what the page details test looks
        // for.
        val near = backend.insert("pages", row("owner_id" to "owner1", "category_id" to cat, "name" to nearPage,
            "latitude" to 36.35, "longitude" to 43.13, "created_at" to 1_000L, "phone" to "07700000001",
            "whatsapp" to "+9647700000001", "work_hours" to "9 ص - 9 م", "address1" to "شارع الجامعة")).getLong("id")
        backend.insert("products", row("page_id" to far, "title" to "سماعة لاسلكية", "price" to 10.0, "currency" to "USD"))
        val charger = backend.insert("products", row("page_id" to near, "title" to "شاحن سريع", "description" to "Fast delivery",
            "price" to 25.0, "currency" to "USD", "availability" to "available")).getLong("id")
        backend.insert("products", row("page_id" to near, "title" to "غطاء هاتف", "price" to 5.0, "currency" to "USD"))
        backend.insert("product_images", row("product_id" to charger, "image_url" to "https://img.example/charger.png", "sort_order" to 1))
        backend.insert("product_attributes", row("product_id" to charger, "attribute_name" to "اللون", "attribute_value" to "أبيض"))
        backend.insert("job_postings", row("page_id" to near, "job_title" to "مطلوب بائع", "job_description" to "دوام كامل",
            "work_hours" to "8 ساعات", "salary" to "500"))
        backend.insert("notifications", row("user_id" to "u1", "title" to "مرحباً بك", "message" to "تم تفعيل حسابك", "is_read" to false))
    }

    /**
     * answerPermissions = false leaves the prompt open, so a test can press its grant button
     * instead of "later".
     */
    private fun dashboard(answerPermissions: Boolean = true) {
        waitForText("الأقسام")
        waitForText(nearPage)
        if (answerPermissions) rule.onNodeWithText("لاحقاً").performClick()
    }

    /**
     * Of all nodes with distance text, takes the highest on screen; its merged text starts with
     * the page name, e.g. "$farPage, على بعد 0.0 كم".
     */
    private fun firstDistance(): String =
        rule.onAllNodesWithText("على بعد", substring = true).fetchSemanticsNodes()
            .minBy { it.boundsInRoot.top }.config[SemanticsProperties.Text].joinToString()

    /**
     * Sorts the given titles by top edge, so the result is their on-screen order; each title must
     * match exactly one node or fetchSemanticsNode throws.
     */
    private fun titlesInOrder(vararg titles: String): List<String> =
        titles.sortedBy { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }

    @Test
    fun dashboardUsesTheGrantedLocationForNearestAndSearchFindsAProduct() {
        val app = context as Application
        // Exactly the far page's coordinates, so its distance rounds to 0.0 km once the location
        // is used.
        val gps = Location(LocationManager.GPS_PROVIDER).apply { latitude = 37.0; longitude = 44.0; time = 1L }
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps)
        dashboard(answerPermissions = false)
        // Before the grant the default point (36.348, 43.125) puts the city page first.
        assertTrue(firstDistance().startsWith(nearPage))
        rule.onNodeWithText("منح الصلاحيات الآن 🚀").performClick()
        // The shadow activity records the request, giving its permissions and request code for the
        // reply below.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        // Granting on the application makes later permission checks pass; the callback alone does
        // not change them.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // The result is delivered by hand on the UI thread because Robolectric shows no system
        // dialog.
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        // Granted, the device's point is the mountain page's, so that page is the nearest now.
        waitForText("على بعد 0.0 كم")
        // The device point equals the far page's coordinates, hence 0.0; the page name leads the
        // merged text.
        assertEquals("$farPage, على بعد 0.0 كم", firstDistance())

        // onNode throws unless exactly one node has a set-text action, so the search field is
        // found without a label.
        rule.onNode(hasSetTextAction()).performTextInput("شاحن")
        waitForText("شاحن سريع")
        // The headset belongs to the far page and does not match the query, so it is filtered out.
        assertTrue(rule.onAllNodesWithText("سماعة لاسلكية").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun categoryFiltersSortByPriceAndNewestAndOfferANewPage() {
        dashboard()
        rule.onNodeWithText("إلكترونيات").performClick()
        waitForText("غطاء هاتف")
        rule.onNodeWithText("الأرخص").performClick()
        rule.waitForIdle()
        // Ascending price 5.0, 10.0, 25.0; the dearest order below is the reverse.
        assertEquals(listOf("غطاء هاتف", "سماعة لاسلكية", "شاحن سريع"), titlesInOrder("شاحن سريع", "سماعة لاسلكية", "غطاء هاتف"))
        rule.onNodeWithText("الأغلى").performClick()
        rule.waitForIdle()
        assertEquals(listOf("شاحن سريع", "سماعة لاسلكية", "غطاء هاتف"), titlesInOrder("شاحن سريع", "سماعة لاسلكية", "غطاء هاتف"))
        rule.onNodeWithText("الأحدث").performClick()
        rule.waitForIdle()
        // Ordered by created_at: 3000 before 1000.
        assertEquals(listOf(farPage, nearPage), titlesInOrder(nearPage, farPage))
        rule.onNodeWithText("أضف صفحتك هنا", useUnmergedTree = true).performClick()
        // An is-check, because CreatePage carries an argument this test does not pin.
        rule.waitUntil(5_000) { viewModel.currentScreen.value is Screen.CreatePage }
    }

    @Test
    fun pageDetailsShowsItsInfoJobsAndLinksAndTakesAReport() {
        dashboard()
        // [0] because the page name can appear in more than one node; the first is clicked.
        rule.onAllNodesWithText(nearPage)[0].performClick()
        waitForText("مطلوب بائع")
        // fetchSemanticsNode throws when no node matches, so these two lines assert that the hours
        // and address are shown.
        rule.onNodeWithText("ساعات العمل: 9 ص - 9 م").fetchSemanticsNode()
        rule.onNodeWithText("العنوان: شارع الجامعة").fetchSemanticsNode()
        rule.onNodeWithContentDescription("الإبلاغ عن الصفحة").performClick()
        rule.onNodeWithText("إرسال البلاغ").performClick()
        waitForText("يرجى كتابة سبب البلاغ")
        // An empty reason is refused before anything reaches the backend.
        assertTrue(backend.rows("reports").isEmpty())
        rule.onNode(hasSetTextAction()).performTextInput("أسعار مضللة")
        rule.onNodeWithText("إرسال البلاغ").performClick()
        // Polls until the report row with the reason and u1 arrives, since sending does not finish
        // with the click.
        rule.waitUntil(10_000) { backend.rows("reports").any { it.optString("reason") == "أسعار مضللة" && it.optString("user_id") == "u1" } }
        rule.onNodeWithText("واتساب").performClick()
        // The started activity's data holds the seeded WhatsApp number's digits.
        assertTrue(shadowOf(context as Application).nextStartedActivity.data.toString().contains("9647700000001"))
    }

    @Test
    fun productDetailsShowsImagesAndAttributesAndALikeRaisesTheCount() {
        dashboard()
        rule.onNode(hasSetTextAction()).performTextInput("شاحن")
        waitForText("شاحن سريع")
        rule.onNodeWithText("شاحن سريع").performClick()
        // The image URL appears as text on the details screen, and the wait uses it as the sign
        // that the details loaded.
        waitForText("https://img.example/charger.png")
        // 25.0 with USD is shown as 25 USD.
        rule.onNodeWithText("25 USD").fetchSemanticsNode()
        rule.onNodeWithText("أبيض").fetchSemanticsNode()
        rule.onNodeWithText("Fast delivery").fetchSemanticsNode()
        rule.onNodeWithText("إعجاب 0").performClick()
        waitForText("إعجاب 1")
        // The count changes on screen first; the reaction row is then polled for on the backend.
        rule.waitUntil(10_000) { backend.rows("product_reactions").any { it.optString("reaction_type") == "like" && it.optString("user_id") == "u1" } }
    }

    @Test
    fun aFavouritePageAppearsInFavorites() {
        dashboard()
        rule.onNodeWithContentDescription("المفضلة").performClick()
        // Starts from the empty favourites state.
        waitForText("لا توجد صفحات في المفضلة بعد")
        viewModel.navigateBack()
        rule.onAllNodesWithText(farPage)[0].performClick()
        rule.onNodeWithContentDescription("إضافة إلى المفضلة").performClick()
        // One row after the click, as the table starts empty.
        rule.waitUntil(10_000) { backend.rows("favorites").size == 1 }
        viewModel.navigateBack()
        rule.onNodeWithContentDescription("المفضلة").performClick()
        waitForText(farPage)
        rule.onNodeWithText(farPage).performClick()
        // The favourites entry opens that page's details.
        rule.waitUntil(5_000) { viewModel.currentScreen.value is Screen.PageDetails }
    }

    @Test
    fun openingANotificationMarksItRead() {
        dashboard()
        // Fails unless exactly one node shows 1.
        rule.onNodeWithText("1").fetchSemanticsNode() // the bell's unread badge
        rule.onNodeWithContentDescription("Notifications").performClick()
        waitForText("مرحباً بك")
        rule.onNodeWithText("مرحباً بك").performClick()
        // single() since u1 has one seeded notification; opening it sets is_read on the backend
        // row.
        rule.waitUntil(10_000) { backend.rows("notifications").single().optBoolean("is_read") }
    }
}
