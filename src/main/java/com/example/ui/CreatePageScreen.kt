package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.database.PageEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreatePageScreen(viewModel: MainViewModel, categoryId: Long) {
    val scope = rememberCoroutineScope()
    // The empty page gives the form its starting values (coordinates included).
    val form = remember { PageFormState(PageEntity(ownerId = "", categoryId = categoryId, name = "")) }
    var saving by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("إنشاء صفحة") },
                navigationIcon = {
                    IconButton(onClick = { viewModel.navigateBack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "رجوع")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            PageFormFields(form)
            Button(
                onClick = {
                    if (form.name.isBlank()) {
                        viewModel.showFeedback("يرجى إدخال اسم الصفحة", false)
                        return@Button
                    }
                    scope.launch {
                        saving = true
                        try {
                            val ownerId = viewModel.repository.activeUserId.first() ?: throw IllegalStateException("يرجى تسجيل الدخول أولاً")
                            val page = form.toPage(PageEntity(ownerId = ownerId, categoryId = categoryId, name = ""))
                            val newId = viewModel.repository.createPage(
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
                            viewModel.showFeedback("تم إنشاء الصفحة بنجاح")
                            // The new page replaces this form on the back stack.
                            viewModel.navigateBack()
                            viewModel.navigateTo(Screen.PageDetails(newId))
                        } catch (e: Exception) {
                            viewModel.showFeedback(e.message ?: "تعذر إنشاء الصفحة", false)
                        } finally {
                            saving = false
                        }
                    }
                },
                enabled = !saving,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(if (saving) "جارٍ الحفظ..." else "إنشاء الصفحة")
            }
        }
    }
}
