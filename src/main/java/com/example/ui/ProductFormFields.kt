package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.TextGray

/** The editable fields of a product; currency and availability start from the values the fetch falls back to. */
class ProductFormState {
    var title by mutableStateOf("")
    var description by mutableStateOf("")
    var price by mutableStateOf("")
    var currency by mutableStateOf("IQD")
    var availability by mutableStateOf("available")
    val images = mutableStateListOf<String>()
    val attributes = mutableStateListOf<Pair<String, String>>()
    var newImage by mutableStateOf("")
    var newAttributeName by mutableStateOf("")
    var newAttributeValue by mutableStateOf("")

    /** The message to show when the form can't be saved, else null. */
    fun error(): String? = when {
        title.isBlank() -> "يرجى إدخال عنوان المنتج"
        price.trim().toDoubleOrNull() == null -> "السعر يجب أن يكون رقماً"
        else -> null
    }
}

@Composable
fun ProductFormFields(form: ProductFormState) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PageTextField("عنوان المنتج", form.title) { form.title = it }
        PageTextField("الوصف", form.description, singleLine = false) { form.description = it }
        PageTextField("السعر", form.price, KeyboardType.Decimal) { form.price = it }
        PageTextField("العملة", form.currency) { form.currency = it }
        PageTextField("التوفر", form.availability) { form.availability = it }

        Text("الصور", color = AmberPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        form.images.forEachIndexed { index, image ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(image, color = TextGray, fontSize = 12.sp, modifier = Modifier.weight(1f))
                IconButton(onClick = { form.images.removeAt(index) }) { DeleteIcon() }
            }
        }
        ImagePickField("رابط صورة", form.newImage) { form.newImage = it }
        OutlinedButton(
            onClick = {
                if (form.newImage.isNotBlank()) form.images.add(form.newImage.trim())
                form.newImage = ""
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("إضافة الصورة") }

        Text("الخصائص", color = AmberPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        form.attributes.forEachIndexed { index, (name, value) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("$name: $value", fontSize = 13.sp, modifier = Modifier.weight(1f))
                IconButton(onClick = { form.attributes.removeAt(index) }) { DeleteIcon() }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = form.newAttributeName,
                onValueChange = { form.newAttributeName = it },
                label = { Text("اسم الخاصية") },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            OutlinedTextField(
                value = form.newAttributeValue,
                onValueChange = { form.newAttributeValue = it },
                label = { Text("القيمة") },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
        }
        OutlinedButton(
            onClick = {
                if (form.newAttributeName.isNotBlank() && form.newAttributeValue.isNotBlank()) {
                    form.attributes.add(form.newAttributeName.trim() to form.newAttributeValue.trim())
                    form.newAttributeName = ""
                    form.newAttributeValue = ""
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("إضافة خاصية") }
    }
}
