package com.example.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.RedError
import com.example.ui.theme.TextGray
import kotlinx.coroutines.launch

@Composable
fun EditPageScreen(viewModel: MainViewModel, pageId: Long) {
    val repository = viewModel.repository
    val scope = rememberCoroutineScope()
    val page by remember(pageId) { repository.getPage(pageId) }.collectAsState(initial = repository.getPageSync(pageId))
    val products by remember(pageId) { repository.getAllProductsByPageIncludeDeleted(pageId) }.collectAsState(initial = emptyList())
    // Filled once, when the page is first known, so later syncs don't overwrite what is being typed.
    val form = remember(page == null) { page?.let { PageFormState(it) } }
    val saving = remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    FormScreen("تعديل الصفحة", viewModel) {
        val current = page
        if (current == null || form == null) {
            Text("الصفحة غير موجودة")
            return@FormScreen
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(current.name, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            if (!current.isVisible) HiddenLabel()
            if (current.isDeleted) DeletedLabel()
        }

        PageFormFields(form)
        Button(
            onClick = {
                if (form.name.isBlank()) {
                    viewModel.showFeedback("يرجى إدخال اسم الصفحة", false)
                    return@Button
                }
                scope.launch {
                    if (viewModel.performFormAction("تعذر حفظ الصفحة", saving) { repository.updatePage(form.toPage(current)) }) {
                        viewModel.showFeedback("تم حفظ تعديلات الصفحة")
                    }
                }
            },
            enabled = !saving.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text("حفظ التعديلات") }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            OutlinedButton(
                onClick = { scope.launch { viewModel.performFormAction("تعذر تغيير ظهور الصفحة", saving) { repository.togglePageVisibility(pageId) } } },
                enabled = !saving.value,
                modifier = Modifier.weight(1f)
            ) { Text(if (current.isVisible) "إخفاء الصفحة" else "إظهار الصفحة") }
            OutlinedButton(
                onClick = {
                    scope.launch {
                        if (current.isDeleted) {
                            viewModel.performFormAction("تعذر استعادة الصفحة", saving) { repository.restorePage(pageId) }
                        } else {
                            viewModel.performFormAction("تعذر نقل الصفحة إلى الأرشيف", saving) { repository.softDeletePage(pageId) }
                        }
                    }
                },
                enabled = !saving.value,
                modifier = Modifier.weight(1f)
            ) { Text(if (current.isDeleted) "استعادة الصفحة" else "نقل إلى الأرشيف") }
        }
        OutlinedButton(
            onClick = { confirmDelete = true },
            enabled = !saving.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text("حذف الصفحة نهائياً", color = RedError) }

        HorizontalDivider()
        Text("المنتجات", color = AmberPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        if (products.isEmpty()) Text("لا توجد منتجات بعد", color = TextGray, fontSize = 12.sp)
        products.forEach { product ->
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { viewModel.navigateTo(Screen.EditProduct(product.id)) }
            ) {
                Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(product.title, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    if (product.isDeleted) DeletedLabel()
                    Text("${product.price} ${product.currency}", color = AmberPrimary, fontSize = 12.sp)
                }
            }
        }
        OutlinedButton(
            onClick = { viewModel.navigateTo(Screen.AddProduct(pageId)) },
            modifier = Modifier.fillMaxWidth()
        ) { Text("إضافة منتج") }

        HorizontalDivider()
        JobPostingsSection(viewModel, pageId)
    }

    if (confirmDelete) {
        ConfirmActionDialog(
            title = "حذف الصفحة",
            message = "ستُحذف الصفحة مع منتجاتها ووظائفها نهائياً. هل أنت متأكد؟",
            onConfirm = {
                confirmDelete = false
                scope.launch {
                    if (viewModel.performFormAction("تعذر حذف الصفحة", saving) { repository.deletePage(pageId) }) {
                        viewModel.showFeedback("تم حذف الصفحة نهائياً")
                        viewModel.navigateBack()
                    }
                }
            },
            onDismiss = { confirmDelete = false }
        )
    }
}
