/*
 * Covers a shop owner's page, product and job edits through MainActivity and checks each action by
 * reading the backend's tables and stored files, not only the UI. seed makes one owner, one
 * category and one page, which take id 1, the id the CreatePage(1) and EditPage(1) screens are
 * awaited with. Navigation goes through dashboard, openCreatePage and openMyPage. click waits for
 * an enabled node, scrolls and closes the feedback banner before tapping, and pickImage answers
 * the GetContent launch with a temporary file. waitForRows polls a table until a predicate holds,
 * and uploaded files are compared byte for byte with what was picked.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.ui.Screen
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * J18-J22, the shop owner's jobs, logged in as "owner": CreatePage from the category's "add your page"
 * button, EditPage from the Profile's list of the owner's pages.
 */
class OwnerTest : AppTestBase() {
    /**
     * owner matches the page's owner_id, so Profile lists that page among the owner's pages.
     */
    override fun seed() {
        backend.insert("users", row("id" to "owner", "email" to "owner@shop.example", "name" to "أحمد", "status" to "ACTIVE"))
        backend.insert("categories", row("name_ar" to "مطاعم", "is_visible" to true))
        backend.insert("pages", row("owner_id" to "owner", "category_id" to 1, "name" to "مخبز الموصل", "phone" to "0750"))
        storeSession("owner")
    }

    /** The Dashboard once synced, with the permissions prompt answered "later". */
    private fun dashboard() {
        waitForText("مطاعم")
        // The prompt is answered only when it shows, so calling dashboard a second time in one
        // test does not fail.
        if (rule.onAllNodesWithText("لاحقاً").fetchSemanticsNodes().isNotEmpty()) rule.onNodeWithText("لاحقاً").performClick()
    }

    /** Dashboard → the category → its "add your page here" button (the label is only in the unmerged tree). */
    private fun openCreatePage() {
        dashboard()
        click("مطاعم")
        rule.onNodeWithText("أضف صفحتك هنا", useUnmergedTree = true).performClick()
        // Compared with ==, so the category opened must have id 1.
        waitForScreen(Screen.CreatePage(1))
    }

    /** Drawer → Profile → the owner's page in "صفحاتي" → its EditPage. */
    private fun openMyPage(name: String = "مخبز الموصل") {
        dashboard()
        rule.onNodeWithContentDescription("Menu").performClick()
        click("الملف الشخصي")
        click(name)
        // EditPage(1) is the seeded page; a call with another name would still wait for id 1.
        waitForScreen(Screen.EditPage(1))
    }

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)

    /** Clicks the enabled node showing [text] (scrolled into view where it scrolls), once there is one. */
    private fun click(text: String) {
        // Only enabled nodes match, so a disabled button is waited for rather than clicked.
        val target = hasText(text) and isEnabled()
        rule.waitUntil(15_000) { rule.onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
        // performScrollTo needs a scrollable ancestor, so it is called only when the target sits
        // inside one.
        if (rule.onAllNodes(target and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) {
            rule.onNode(target).performScrollTo()
        }
        // Closed after scrolling, because the banner may then lie over the target.
        closeFeedback()
        // onNode throws if more than one node matches, so text must name a single enabled node.
        rule.onNode(target).performClick()
    }

    private fun waitForScreen(screen: Screen) = rule.waitUntil(15_000) { viewModel.currentScreen.value == screen }

    /** Picks [file] in the GetContent picker that the image field's button starts. */
    private fun pickImage(field: String, file: File) {
        // The button's description joins a fixed prefix with the field label, e.g. field "الشعار"
        // gives "اختيار صورة: الشعار".
        rule.onNodeWithContentDescription("اختيار صورة: $field").performScrollTo().performClick()
        // Takes the launch the click started; the assertion requires it to be a GET_CONTENT
        // intent.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // Answers that launch with RESULT_OK and the file's Uri, as a picker would.
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Lets the result's handling settle before the next step.
        rule.waitForIdle()
    }

    /**
     * A new temp file on each call, holding exactly the given bytes.
     */
    private fun imageFile(bytes: ByteArray) = File.createTempFile("picked", ".png").apply { writeBytes(bytes) }

    /**
     * Polls the table's current rows for up to 15 s until check passes.
     */
    private fun waitForRows(table: String, check: (List<org.json.JSONObject>) -> Boolean) =
        rule.waitUntil(15_000) { check(backend.rows(table)) }

    @Test
    fun createPageWithPickedLogo() {
        val logo = imageFile(byteArrayOf(1, 2, 3, 4))
        openCreatePage()
        type("اسم الصفحة", "مطعم النخيل")
        type("رقم الهاتف", "07701234567")
        // The stored latitude below is 36.4, so the trailing x never reaches the row.
        type("خط العرض", "36.4x")
        pickImage("الشعار", logo)
        click("إنشاء الصفحة")
        waitForRows("pages") { it.size == 2 }
        // Index 1 is the new page; index 0 is the seeded one.
        val row = backend.rows("pages")[1]
        assertEquals("owner", row.getString("owner_id"))
        assertEquals(36.4, row.getDouble("latitude"), 0.0)
        // Public object URL of the logos bucket; the rest of the logo URL is the stored object's
        // name.
        val prefix = "${backend.url}/storage/v1/object/public/logos/"
        val url = row.getString("logo")
        assertTrue(url, url.startsWith(prefix))
        // The stored object's bytes equal the picked file's, here 1, 2, 3, 4.
        assertArrayEquals(logo.readBytes(), backend.file("logos", url.removePrefix(prefix)))
        // Saving opens the new page's details, keyed by the id the backend assigned.
        waitForScreen(Screen.PageDetails(row.getLong("id")))
        // The owner's edit button on the new page opens its form, which shows the uploaded logo's URL.
        rule.onNodeWithContentDescription("تعديل الصفحة").performClick()
        waitForText(url)
    }

    @Test
    fun editHideShowArchiveRestoreAndDeletePage() {
        // Each later step waits on the single page row, so the next button is clicked only after
        // the previous write arrived.
        openMyPage()
        type("رقم الهاتف", "07509998877")
        click("حفظ التعديلات")
        waitForRows("pages") { it[0].optString("phone") == "07509998877" }
        click("إخفاء الصفحة")
        waitForRows("pages") { !it[0].getBoolean("is_visible") }
        click("إظهار الصفحة")
        waitForRows("pages") { it[0].getBoolean("is_visible") }
        click("نقل إلى الأرشيف")
        // Archiving sets is_deleted while the row stays; the later delete removes it.
        waitForRows("pages") { it[0].getBoolean("is_deleted") }
        click("استعادة الصفحة")
        waitForRows("pages") { !it[0].getBoolean("is_deleted") }
        click("حذف الصفحة نهائياً")
        // Permanent deletion goes through the confirm dialog; the table is empty afterwards.
        click("تأكيد الحذف")
        waitForRows("pages") { it.isEmpty() }
    }

    @Test
    fun addTwoProductsWithImagesAndAttributes() {
        val picked = imageFile(byteArrayOf(9, 8, 7))
        openMyPage()
        click("إضافة منتج")
        type("عنوان المنتج", "خبز تنور")
        type("السعر", "1500")
        pickImage("رابط صورة", picked)
        // Adds the picked image to the product's list before saving.
        click("إضافة الصورة")
        type("اسم الخاصية", "الوزن")
        type("القيمة", "1 كغ")
        click("إضافة خاصية")
        click("حفظ المنتج")
        // Saving returns to the page's edit screen, whose list then shows the product.
        waitForScreen(Screen.EditPage(1))
        waitForText("خبز تنور")

        click("إضافة منتج")
        type("عنوان المنتج", "كعك")
        type("السعر", "2500.5")
        // The second product's image is a typed URL, stored as given rather than uploaded.
        type("رابط صورة", "https://img.example/kaak.png")
        click("إضافة الصورة")
        type("اسم الخاصية", "النوع")
        type("القيمة", "بالسمسم")
        click("إضافة خاصية")
        click("حفظ المنتج")
        waitForScreen(Screen.EditPage(1))
        waitForText("كعك")

        val products = backend.rows("products")
        assertEquals(listOf("خبز تنور", "كعك"), products.map { it.getString("title") })
        // 2500.5 keeps its fraction through the save.
        assertEquals(2500.5, products[1].getDouble("price"), 0.0)
        // Sorted by product_id, so the first product's image comes first whatever order the rows
        // were written in.
        val images = backend.rows("product_images").sortedBy { it.getLong("product_id") }
        val prefix = "${backend.url}/storage/v1/object/public/product-images/"
        // The first image is a URL into the product-images bucket, whose object holds the picked
        // bytes.
        assertArrayEquals(picked.readBytes(), backend.file("product-images", images[0].getString("image_url").removePrefix(prefix)))
        assertEquals("https://img.example/kaak.png", images[1].getString("image_url"))
        // Compared as a set, so the order in which attributes are written does not matter.
        assertEquals(
            setOf("الوزن=1 كغ", "النوع=بالسمسم"),
            backend.rows("product_attributes").map { "${it.getString("attribute_name")}=${it.getString("attribute_value")}" }.toSet()
        )
    }

    @Test
    fun editOnePriceAndDeleteTheOtherProduct() {
        // These rows are inserted after the activity started, so the repository has to pull them
        // in explicitly below.
        val tea = backend.insert("products", row("page_id" to 1, "title" to "شاي", "price" to 500, "currency" to "IQD"))
        val cake = backend.insert("products", row("page_id" to 1, "title" to "كيك", "price" to 3000, "currency" to "IQD"))
        backend.insert("product_images", row("product_id" to tea.getLong("id"), "image_url" to "https://img.example/tea.png", "sort_order" to 1))
        backend.insert("product_attributes", row("product_id" to tea.getLong("id"), "attribute_name" to "الحجم", "attribute_value" to "كبير"))
        backend.insert("product_images", row("product_id" to cake.getLong("id"), "image_url" to "https://img.example/cake.png", "sort_order" to 1))
        dashboard()
        // Waits for the Dashboard first, then fetches all tables again so the app has the new
        // products.
        runBlocking { viewModel.repository.refreshAllFromSupabase() }
        openMyPage()
        click("شاي")
        // The form has loaded tea's seeded image once its URL shows.
        waitForText("https://img.example/tea.png")
        type("السعر", "750")
        click("حفظ التعديلات")
        waitForText("تم حفظ تعديلات المنتج")
        // The price typed as 750 is stored as 750.0.
        assertEquals(750.0, backend.rows("products")[0].getDouble("price"), 0.0)
        // The unchanged image and attribute are written back as they were.
        assertEquals("https://img.example/tea.png", backend.rows("product_images").single { it.getLong("product_id") == tea.getLong("id") }.getString("image_url"))
        assertEquals("كبير", backend.rows("product_attributes").single().getString("attribute_value"))

        // Back to the page's edit screen to open the other product.
        rule.onNodeWithContentDescription("رجوع").performClick()
        click("كيك")
        click("حذف نهائي")
        click("تأكيد الحذف")
        waitForRows("products") { it.size == 1 }
        assertEquals("شاي", backend.rows("products").single().getString("title"))
        // Deleting the product also removed its image row.
        assertFalse(backend.rows("product_images").any { it.getLong("product_id") == cake.getLong("id") })
    }

    @Test
    fun addEditAndDeleteJobPosting() {
        openMyPage()
        click("إضافة وظيفة")
        type("المسمى الوظيفي", "خباز")
        type("الراتب", "500000")
        type("ساعات الدوام", "6 ص - 2 م")
        click("حفظ الوظيفة")
        waitForRows("job_postings") { it.size == 1 }
        val job = backend.rows("job_postings").single()
        // pay_cycle was not typed, so its value comes from the form's default; page_id is the
        // seeded page.
        assertEquals(listOf("خباز", "500000", "شهري", 1L), listOf(job.getString("job_title"), job.getString("salary"), job.getString("pay_cycle"), job.getLong("page_id")))

        waitForText("خباز")
        // Only one job exists, so one edit button matches.
        rule.onNodeWithContentDescription("تعديل").performScrollTo().performClick()
        type("الراتب", "650000")
        click("حفظ الوظيفة")
        waitForRows("job_postings") { it.single().getString("salary") == "650000" }

        waitForText("650000")
        // Done by hand because the click helper matches text, not descriptions; the banner is
        // closed after scrolling.
        rule.onNodeWithContentDescription("حذف").performScrollTo()
        closeFeedback()
        rule.onNodeWithContentDescription("حذف").performClick()
        click("تأكيد الحذف")
        waitForRows("job_postings") { it.isEmpty() }
        // The last job leaves the page's list too.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("650000", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun imageAndAttributeRowsTheServerRefusesAreReportedNotSaved() {
        val tea = backend.insert("products", row("page_id" to 1, "title" to "شاي", "price" to 500, "currency" to "IQD"))
        backend.insert("product_images", row("product_id" to tea.getLong("id"), "image_url" to "https://img.example/tea.png", "sort_order" to 1))
        backend.insert("product_attributes", row("product_id" to tea.getLong("id"), "attribute_name" to "الحجم", "attribute_value" to "كبير"))
        // From here every POST to product_attributes is refused, and the app reports the refusal
        // as code 403.
        backend.refuse("product_attributes", "POST")
        dashboard()
        runBlocking { viewModel.repository.refreshAllFromSupabase() }
        openMyPage()
        // Editing writes the attribute rows again.
        click("شاي")
        waitForText("https://img.example/tea.png")
        // The refused write shows its status code in the message.
        click("حفظ التعديلات")
        waitForText("فشل حفظ خصائص المنتج (رمز: 403)")
        rule.onNodeWithContentDescription("رجوع").performClick()

        // A new product's attribute row: the form stays open.
        click("إضافة منتج")
        type("عنوان المنتج", "كعك")
        type("السعر", "2500")
        type("اسم الخاصية", "النوع")
        type("القيمة", "بالسمسم")
        click("إضافة خاصية")
        click("حفظ المنتج")
        waitForText("فشل حفظ خصائص المنتج (رمز: 403)")
        assertEquals(Screen.AddProduct(1), viewModel.currentScreen.value)
        rule.onNodeWithContentDescription("رجوع").performClick()

        // The new product's image rows.
        backend.refuse("product_images", "POST")
        // The product row from the failed save exists on the backend; refreshing brings it into
        // the list so it can be opened.
        runBlocking { viewModel.repository.refreshAllFromSupabase() }
        click("كعك")
        type("رابط صورة", "https://img.example/kaak.png")
        click("إضافة الصورة")
        click("حفظ التعديلات")
        // The image failure is reported with the same status code.
        waitForText("فشل حفظ صور المنتج (رمز: 403)")
    }

    @Test
    fun blankPageNameEmptyTitleAndNonNumericPriceAreRefused() {
        openCreatePage()
        // Submitting with the name empty shows the name error.
        click("إنشاء الصفحة")
        waitForText("يرجى إدخال اسم الصفحة")
        rule.onNodeWithContentDescription("رجوع").performClick()
        // Two backs leave the form and the category screen.
        rule.onNodeWithContentDescription("رجوع").performClick()
        openMyPage()
        click("إضافة منتج")
        // A price with no title fails on the title.
        type("السعر", "100")
        click("حفظ المنتج")
        waitForText("يرجى إدخال عنوان المنتج")
        type("عنوان المنتج", "عصير")
        // A title with a non-numeric price fails on the price.
        type("السعر", "مئة")
        click("حفظ المنتج")
        waitForText("السعر يجب أن يكون رقماً")
        assertEquals(1, backend.rows("pages").size)
        // No page beyond the seeded one and no product was saved.
        assertTrue(backend.rows("products").isEmpty())
    }
}
