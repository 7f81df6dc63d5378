package com.example.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

@Composable
fun AddProductScreen(viewModel: MainViewModel, pageId: Long) {
    val scope = rememberCoroutineScope()
    val form = remember { ProductFormState() }
    val saving = remember { mutableStateOf(false) }

    FormScreen("إضافة منتج", viewModel) {
        ProductFormFields(form)
        Button(
            onClick = {
                form.error()?.let {
                    viewModel.showFeedback(it, false)
                    return@Button
                }
                scope.launch {
                    val added = viewModel.performFormAction("تعذر إضافة المنتج", saving) {
                        viewModel.repository.createProduct(
                            pageId = pageId,
                            title = form.title.trim(),
                            description = form.description.trim(),
                            price = form.price.trim().toDouble(),
                            currency = form.currency.trim(),
                            availability = form.availability.trim(),
                            images = form.images.toList(),
                            attributes = form.attributes.toList()
                        )
                    }
                    if (added) {
                        viewModel.showFeedback("تمت إضافة المنتج بنجاح")
                        viewModel.navigateBack()
                    }
                }
            },
            enabled = !saving.value,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (saving.value) "جارٍ الحفظ..." else "حفظ المنتج")
        }
    }
}
