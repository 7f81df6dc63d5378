/*
 * Edits one stored product through a ProductFormState and saves it with repository.updateProduct.
 * It can also archive or restore the product, or delete it for good after a confirmation dialog.
 * The `product` flow stays collected so the deleted label and the archive/restore button follow
 * the live isDeleted value. The form fields are copied in only once, by the LaunchedEffect. All
 * three repository actions pass the same `saving` state to performFormAction, so every button is
 * disabled while any one of them runs.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.RedError
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
fun EditProductScreen(viewModel: MainViewModel, productId: Long) {
    val repository = viewModel.repository
    val scope = rememberCoroutineScope()
    // Keyed on productId, so a new id gets a new flow. It starts at null, so `product?.isDeleted
    // == true` stays false until the first value arrives.
    val product by remember(productId) { repository.getProduct(productId) }.collectAsState(initial = null)
    val form = remember { ProductFormState() }
    var loaded by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than a delegate, because performFormAction takes a
    // MutableState<Boolean> and flips it itself.
    val saving = remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    // The form is filled once from the stored product, its images and its attributes.
    LaunchedEffect(productId) {
        // Suspends until the product flow emits a non-null row, so the form is never filled from
        // the initial empty state.
        val stored = repository.getProduct(productId).first { it != null } ?: return@LaunchedEffect
        form.title = stored.title
        form.description = stored.description
        form.price = stored.price.toString()
        form.currency = stored.currency
        form.availability = stored.availability
        // Each first() takes a single snapshot: images are ordered by sortOrder and reduced to
        // their URLs. Later repository changes do not reach the form.
        form.images.addAll(repository.getProductImages(productId).first().sortedBy { it.sortOrder }.map { it.imageUrl })
        form.attributes.addAll(repository.getProductAttributes(productId).first().map { it.attributeName to it.attributeValue })
        // Until this is set, the fields are hidden behind the loading text, so the user never
        // edits an empty form.
        loaded = true
    }

    FormScreen("تعديل المنتج", viewModel) {
        if (!loaded) {
            Text("جارٍ تحميل المنتج...")
            return@FormScreen
        }
        if (product?.isDeleted == true) DeletedLabel()
        ProductFormFields(form)
        Button(
            onClick = {
                form.error()?.let {
                    viewModel.showFeedback(it, false)
                    return@Button
                }
                scope.launch {
                    // performFormAction shows the failure message itself and returns false, so the
                    // success feedback below appears only when the update completed.
                    val ok = viewModel.performFormAction("تعذر تعديل المنتج", saving) {
                        repository.updateProduct(
                            productId = productId,
                            title = form.title.trim(),
                            description = form.description.trim(),
                            price = form.price.trim().toDouble(),
                            currency = form.currency.trim(),
                            availability = form.availability.trim(),
                            images = form.images.toList(),
                            attributes = form.attributes.toList()
                        )
                    }
                    if (ok) viewModel.showFeedback("تم حفظ تعديلات المنتج")
                }
            },
            enabled = !saving.value,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("حفظ التعديلات")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // The branch is chosen from the live value at click time, so the same
                        // button archives an active product and restores an archived one.
                        if (product?.isDeleted == true) {
                            viewModel.performFormAction("تعذر استعادة المنتج", saving) { repository.restoreProduct(productId) }
                        } else {
                            viewModel.performFormAction("تعذر أرشفة المنتج", saving) { repository.softDeleteProduct(productId) }
                        }
                    }
                },
                enabled = !saving.value,
                modifier = Modifier.weight(1f)
            ) {
                Text(if (product?.isDeleted == true) "استعادة المنتج" else "نقل إلى الأرشيف")
            }
            OutlinedButton(
                onClick = { confirmDelete = true },
                enabled = !saving.value,
                modifier = Modifier.weight(1f)
            ) {
                Text("حذف نهائي", color = RedError)
            }
        }
    }

    // The dialog is drawn outside FormScreen, so it sits above the whole screen.
    if (confirmDelete) {
        ConfirmActionDialog(
            title = "حذف المنتج",
            message = "سيُحذف المنتج وصوره وخصائصه نهائياً. هل أنت متأكد؟",
            onConfirm = {
                confirmDelete = false
                scope.launch {
                    // Navigates back only on success; on failure the screen stays and
                    // performFormAction has already shown the error.
                    if (viewModel.performFormAction("تعذر حذف المنتج", saving) { repository.deleteProduct(productId) }) {
                        viewModel.showFeedback("تم حذف المنتج")
                        viewModel.navigateBack()
                    }
                }
            },
            onDismiss = { confirmDelete = false }
        )
    }
}
