package com.example.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.example.data.database.PageEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
fun CreatePageScreen(viewModel: MainViewModel, categoryId: Long) {
    val scope = rememberCoroutineScope()
    // The empty page gives the form its starting values (coordinates included).
    val form = remember { PageFormState(PageEntity(ownerId = "", categoryId = categoryId, name = "")) }
    val saving = remember { mutableStateOf(false) }

    FormScreen("إنشاء صفحة", viewModel) {
        PageFormFields(form)
        Button(
            onClick = {
                if (form.name.isBlank()) {
                    viewModel.showFeedback("يرجى إدخال اسم الصفحة", false)
                    return@Button
                }
                scope.launch {
                    var newId = 0L
                    val created = viewModel.performFormAction("تعذر إنشاء الصفحة", saving) {
                        val ownerId = viewModel.repository.activeUserId.first() ?: throw IllegalStateException("يرجى تسجيل الدخول أولاً")
                        val page = form.toPage(PageEntity(ownerId = ownerId, categoryId = categoryId, name = ""))
                        newId = viewModel.repository.createPage(
                            ownerId = ownerId,
                            categoryId = categoryId,
                            name = page.name,
                            description = page.description,
                            logo = page.logo,
                            coverImage = page.coverImage,
                            phone = page.phone,
                            whatsapp = page.whatsapp,
                            facebook = page.facebook,
                            instagram = page.instagram,
                            tiktok = page.tiktok,
                            telegram = page.telegram,
                            snapchat = page.snapchat,
                            website = page.website,
                            address1 = page.address1,
                            address2 = page.address2,
                            latitude = page.latitude,
                            longitude = page.longitude,
                            workHours = page.workHours
                        )
                    }
                    if (created) {
                        viewModel.showFeedback("تم إنشاء الصفحة بنجاح")
                        // The new page replaces this form on the back stack.
                        viewModel.navigateBack()
                        viewModel.navigateTo(Screen.PageDetails(newId))
                    }
                }
            },
            enabled = !saving.value,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (saving.value) "جارٍ الحفظ..." else "إنشاء الصفحة")
        }
    }
}
