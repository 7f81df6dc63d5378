package com.example.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.database.PageEntity
import com.example.ui.theme.AmberPrimary

/**
 * An image field: the value is a URL typed by hand, or the content:// URI of an image picked from
 * the gallery (the repository uploads it when the form is saved).
 */
@Composable
fun ImagePickField(label: String, value: String, onValueChange: (String) -> Unit) {
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onValueChange(uri.toString())
    }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            label = { Text(label) },
            singleLine = true,
            modifier = Modifier.weight(1f)
        )
        IconButton(onClick = { picker.launch("image/*") }) {
            Icon(Icons.Default.AddPhotoAlternate, contentDescription = "اختيار صورة: $label", tint = AmberPrimary)
        }
    }
}

/** The editable fields of a page, seeded from [page] (an empty PageEntity for a new page). */
class PageFormState(page: PageEntity) {
    var name by mutableStateOf(page.name)
    var description by mutableStateOf(page.description)
    var logo by mutableStateOf(page.logo)
    var coverImage by mutableStateOf(page.coverImage)
    var phone by mutableStateOf(page.phone)
    var whatsapp by mutableStateOf(page.whatsapp)
    var facebook by mutableStateOf(page.facebook)
    var instagram by mutableStateOf(page.instagram)
    var tiktok by mutableStateOf(page.tiktok)
    var telegram by mutableStateOf(page.telegram)
    var snapchat by mutableStateOf(page.snapchat)
    var website by mutableStateOf(page.website)
    var address1 by mutableStateOf(page.address1)
    var address2 by mutableStateOf(page.address2)
    var latitude by mutableStateOf(page.latitude.toString())
    var longitude by mutableStateOf(page.longitude.toString())
    var workHours by mutableStateOf(page.workHours)

    // A coordinate that is not a number keeps the page's current one.
    fun toPage(base: PageEntity): PageEntity = base.copy(
        name = name.trim(),
        description = description.trim(),
        logo = logo.trim(),
        coverImage = coverImage.trim(),
        phone = phone.trim(),
        whatsapp = whatsapp.trim(),
        facebook = facebook.trim(),
        instagram = instagram.trim(),
        tiktok = tiktok.trim(),
        telegram = telegram.trim(),
        snapchat = snapchat.trim(),
        website = website.trim(),
        address1 = address1.trim(),
        address2 = address2.trim(),
        latitude = latitude.toDoubleOrNull() ?: base.latitude,
        longitude = longitude.toDoubleOrNull() ?: base.longitude,
        workHours = workHours.trim()
    )
}

@Composable
fun PageFormFields(form: PageFormState) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("بيانات الصفحة", color = AmberPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        PageTextField("اسم الصفحة", form.name) { form.name = it }
        PageTextField("الوصف", form.description, singleLine = false) { form.description = it }
        ImagePickField("الشعار", form.logo) { form.logo = it }
        ImagePickField("صورة الغلاف", form.coverImage) { form.coverImage = it }
        PageTextField("رقم الهاتف", form.phone, KeyboardType.Phone) { form.phone = it }
        PageTextField("واتساب", form.whatsapp, KeyboardType.Phone) { form.whatsapp = it }
        Text("روابط التواصل", color = AmberPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        PageTextField("فيسبوك", form.facebook) { form.facebook = it }
        PageTextField("إنستغرام", form.instagram) { form.instagram = it }
        PageTextField("تيك توك", form.tiktok) { form.tiktok = it }
        PageTextField("تليجرام", form.telegram) { form.telegram = it }
        PageTextField("سناب شات", form.snapchat) { form.snapchat = it }
        PageTextField("الموقع الإلكتروني", form.website) { form.website = it }
        Text("العنوان والموقع", color = AmberPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        PageTextField("العنوان الأول", form.address1) { form.address1 = it }
        PageTextField("العنوان الثاني", form.address2) { form.address2 = it }
        PageTextField("خط العرض", form.latitude, KeyboardType.Decimal) { form.latitude = SafeInput.cleanCoordinate(it) }
        PageTextField("خط الطول", form.longitude, KeyboardType.Decimal) { form.longitude = SafeInput.cleanCoordinate(it) }
        PageTextField("ساعات العمل", form.workHours) { form.workHours = it }
    }
}

@Composable
fun PageTextField(
    label: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    onValueChange: (String) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth()
    )
}
