package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.database.CategoryEntity
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.SlateDarkBackground
import com.example.ui.theme.SlateDarkSurface
import com.example.ui.theme.TextGray
import com.example.ui.theme.TextWhite

/**
 * All categories through ApplicationStructureCardContent. Its editingCategory opens the edit
 * dialog; its categoryToDelete opens the confirmation, which archives an active category and purges
 * an archived one.
 */
@Composable
fun AdminCategoriesSection(viewModel: MainViewModel) {
    val repository = viewModel.repository
    val categories by remember { repository.allCategories }.collectAsStateWithLifecycle(initialValue = emptyList())
    val scope = rememberCoroutineScope()
    val editingCategory = remember { mutableStateOf<CategoryEntity?>(null) }
    val categoryToDelete = remember { mutableStateOf<CategoryEntity?>(null) }
    var adding by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(
            onClick = { adding = true },
            colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary),
            modifier = Modifier.fillMaxWidth()
        ) { Text("إضافة قسم جديد", color = SlateDarkBackground, fontWeight = FontWeight.Bold) }
        if (categories.isEmpty()) AdminEmptyText("لا توجد أقسام")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(categories, key = { it.id }) { category ->
                AdminCard { ApplicationStructureCardContent(category, viewModel, editingCategory, categoryToDelete) }
            }
        }
    }

    if (adding) {
        CategoryFormDialog(null, onDismiss = { adding = false }) { ar, en, tr, icon ->
            scope.adminAction(viewModel, "تمت إضافة القسم") { repository.createCategory(ar, en, tr, icon) }
            adding = false
        }
    }
    editingCategory.value?.let { category ->
        key(category.id) {
            CategoryFormDialog(category, onDismiss = { editingCategory.value = null }) { ar, en, tr, icon ->
                scope.adminAction(viewModel, "تم تعديل القسم") {
                    repository.updateCategory(category.copy(nameAr = ar, nameEn = en, nameTr = tr, icon = icon))
                }
                editingCategory.value = null
            }
        }
    }
    categoryToDelete.value?.let { category ->
        // The same state serves Delete and Purge; isDeleted tells them apart.
        if (category.isDeleted) {
            AdminConfirmDialog(
                title = "حذف القسم نهائياً",
                text = "سيُحذف القسم \"${category.nameAr}\" من السحابة نهائياً. لا يمكن التراجع.",
                confirmLabel = "حذف نهائياً",
                onConfirm = { scope.adminAction(viewModel, "تم حذف القسم نهائياً") { repository.deleteCategoryPermanently(category.id) } },
                onDismiss = { categoryToDelete.value = null }
            )
        } else {
            AdminConfirmDialog(
                title = "حذف القسم",
                text = "سينقل القسم \"${category.nameAr}\" إلى المحذوفات ويختفي من التطبيق، ويمكن استعادته لاحقاً.",
                confirmLabel = "حذف",
                onConfirm = { viewModel.toggleIsDeleted(category) },
                onDismiss = { categoryToDelete.value = null }
            )
        }
    }
}

/** Create (category null) or edit form: Arabic, English and Turkish names and the icon. */
@Composable
private fun CategoryFormDialog(category: CategoryEntity?, onDismiss: () -> Unit, onSave: (String, String, String, String) -> Unit) {
    var nameAr by remember { mutableStateOf(category?.nameAr ?: "") }
    var nameEn by remember { mutableStateOf(category?.nameEn ?: "") }
    var nameTr by remember { mutableStateOf(category?.nameTr ?: "") }
    var icon by remember { mutableStateOf(category?.icon ?: "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = SlateDarkSurface,
        title = { Text(if (category == null) "قسم جديد" else "تعديل القسم: ${category.nameAr}", color = TextWhite, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(nameAr, { nameAr = SafeInput.clean(it) }, label = { Text("الاسم بالعربية") }, singleLine = true, colors = adminFieldColors())
                OutlinedTextField(nameEn, { nameEn = SafeInput.clean(it) }, label = { Text("English Name (EN)") }, singleLine = true, colors = adminFieldColors())
                OutlinedTextField(nameTr, { nameTr = SafeInput.clean(it) }, label = { Text("Türkçe Adı (TR)") }, singleLine = true, colors = adminFieldColors())
                OutlinedTextField(icon, { icon = it }, label = { Text("الأيقونة (رمز أو رابط)") }, singleLine = true, colors = adminFieldColors())
            }
        },
        confirmButton = {
            Button(
                onClick = { onSave(nameAr.trim(), nameEn.trim(), nameTr.trim(), icon.trim()) },
                enabled = nameAr.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary)
            ) { Text(if (category == null) "إضافة" else "حفظ التعديل") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء", color = TextGray) } }
    )
}
