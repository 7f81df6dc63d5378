/*
 * Builds a Compose dialog for adding or editing one support channel. When channel is null the form
 * starts empty; otherwise the channel's fields seed it. Six local state values hold the form. A
 * row of platform chips can overwrite the platform, emoji and contact value in one tap, and the
 * text fields edit each value directly. A preview card below the fields re-renders from the same
 * state, so it always mirrors what the user has typed. Save sends the trimmed values to onSave and
 * does not call onDismiss afterwards, so closing the dialog after a save is left to the caller.
 */
package com.example.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.database.SupportChannelEntity
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.SlateDarkBackground
import com.example.ui.theme.SlateDarkBorder
import com.example.ui.theme.SlateDarkSurface
import com.example.ui.theme.TextGray
import com.example.ui.theme.TextWhite

/**
 * A null channel selects add mode, which changes the title, the save button label and the initial
 * field values. A non-null channel selects edit mode, and its values fill the form.
 */
@Composable
fun SupportChannelEditDialog(
    channel: SupportChannelEntity?,
    onDismiss: () -> Unit,
    onSave: (String, String, String, String, String, String) -> Unit
) {
    // These remember calls have no keys, so channel is read only on first composition. If the
    // caller passes a different channel while the dialog stays composed, the fields keep the
    // earlier values.
    var nameAr by remember { mutableStateOf(channel?.nameAr ?: "") }
    var nameEn by remember { mutableStateOf(channel?.nameEn ?: "") }
    var nameTr by remember { mutableStateOf(channel?.nameTr ?: "") }
    // The stored platform is uppercased so it can equal one of the preset keys below, which are
    // all uppercase. For example, a stored "whatsapp" becomes "WHATSAPP" and its chip shows as
    // selected.
    var platform by remember { mutableStateOf(channel?.platform?.uppercase() ?: "FACEBOOK") }
    var contactValue by remember { mutableStateOf(channel?.contactValue ?: "") }
    var emoji by remember { mutableStateOf(channel?.iconEmoji ?: "🌐") }

    // Each entry pairs a platform key with a Triple of chip emoji, Arabic chip label and contact
    // prefix. The list order is the order in which the chips appear in the row.
    val platformPresets = listOf(
        "FACEBOOK" to Triple("📘", "فيسبوك", "https://facebook.com/"),
        "INSTAGRAM" to Triple("📸", "إنستغرام", "https://instagram.com/"),
        "WHATSAPP" to Triple("💬", "واتساب", "https://wa.me/"),
        "TELEGRAM" to Triple("✈️", "تليجرام", "https://t.me/"),
        "TIKTOK" to Triple("🎵", "تيك توك", "https://tiktok.com/@"),
        "YOUTUBE" to Triple("▶️", "يوتيوب", "https://youtube.com/"),
        "WEBSITE" to Triple("🌐", "موقع إلكتروني", "https://"),
        "EMAIL" to Triple("✉️", "بريد إلكتروني", "mailto:"),
        "PHONE" to Triple("📞", "رقم هاتف", "tel:"),
        "CUSTOM" to Triple("🔗", "مخصص", "https://")
    )

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = SlateDarkSurface,
        title = {
            Text(
                text = if (channel == null) "إضافة قناة دعم وتواصل جديدة" else "تعديل قناة: ${channel.nameAr}",
                color = TextWhite,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Platform Quick Presets
                Text("نوع المنصة أو الخدمة:", color = AmberPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Each Pair in the list is destructured into its key and its Triple of
                    // details.
                    items(platformPresets) { preset ->
                        val (key, details) = preset
                        // A chip is highlighted only when its key equals platform exactly. A
                        // stored platform outside this list, such as "SNAPCHAT", leaves every chip
                        // unselected, but it is still saved unchanged unless the user taps a chip.
                        val isSelected = platform == key
                        Surface(
                            shape = RoundedCornerShape(6.dp),
                            color = if (isSelected) AmberPrimary else SlateDarkBackground,
                            border = BorderStroke(1.dp, if (isSelected) AmberPrimary else SlateDarkBorder),
                            modifier = Modifier.clickable {
                                platform = key
                                emoji = details.first
                                contactValue = details.third
                                if (nameAr.isBlank()) {
                                    nameAr = details.second
                                }
                            }
                        ) {
                            Text(
                                text = "${details.first} ${details.second}",
                                color = if (isSelected) Color.White else TextWhite,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp)
                            )
                        }
                    }
                }

                // The Arabic name is one of the two values that must be non-blank before the save
                // button is enabled. The preview card and the edit-mode title also read it.
                OutlinedTextField(
                    value = nameAr,
                    onValueChange = { nameAr = it },
                    label = { Text("اسم الصفحة باللغة العربية (مثلاً: فيسبوك الرسمي)") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextWhite,
                        unfocusedTextColor = TextWhite,
                        focusedBorderColor = AmberPrimary,
                        unfocusedBorderColor = SlateDarkBorder
                    )
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The English and Turkish names share the row equally through weight(1f). They
                    // are optional and may be saved as empty strings.
                    OutlinedTextField(
                        value = nameEn,
                        onValueChange = { nameEn = it },
                        label = { Text("English Name (EN)") },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = TextWhite,
                            unfocusedTextColor = TextWhite,
                            focusedBorderColor = AmberPrimary,
                            unfocusedBorderColor = SlateDarkBorder
                        )
                    )
                    OutlinedTextField(
                        value = nameTr,
                        onValueChange = { nameTr = it },
                        label = { Text("Türkçe Adı (TR)") },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = TextWhite,
                            unfocusedTextColor = TextWhite,
                            focusedBorderColor = AmberPrimary,
                            unfocusedBorderColor = SlateDarkBorder
                        )
                    )
                }

                // The contact value is the second required value. After a chip tap it usually
                // holds only a prefix, such as "tel:", which the user completes by typing.
                OutlinedTextField(
                    value = contactValue,
                    onValueChange = { contactValue = it },
                    label = { Text("الرابط (URL) أو البيانات (Link / URI)") },
                    placeholder = { Text("مثلاً: https://facebook.com/admin") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextWhite,
                        unfocusedTextColor = TextWhite,
                        focusedBorderColor = AmberPrimary,
                        unfocusedBorderColor = SlateDarkBorder
                    )
                )

                // The emoji field accepts any text; nothing here checks that it holds exactly one
                // emoji.
                OutlinedTextField(
                    value = emoji,
                    onValueChange = { emoji = it },
                    label = { Text("أيقونة الإمي emoji codepoint") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextWhite,
                        unfocusedTextColor = TextWhite,
                        focusedBorderColor = AmberPrimary,
                        unfocusedBorderColor = SlateDarkBorder
                    )
                )

                Text(
                    text = "معاينة ظهور القناة للمستخدمين:",
                    color = TextGray,
                    fontSize = 11.sp
                )
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = SlateDarkBackground,
                    modifier = Modifier.fillMaxWidth(),
                    border = BorderStroke(1.dp, SlateDarkBorder)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp)
                    ) {
                        // The placeholders in the preview are for display only. A blank emoji
                        // shows 🌐 here, but onSave still receives an empty string.
                        Text(if (emoji.isBlank()) "🌐" else emoji, fontSize = 20.sp)
                        Spacer(modifier = Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = if (nameAr.isBlank()) "اسم القناة" else nameAr,
                                color = TextWhite,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // The contact value is cut to one line and ends in an ellipsis, so a
                            // long URL does not stretch the card.
                            Text(
                                text = if (contactValue.isBlank()) "https://..." else contactValue,
                                color = TextGray,
                                fontSize = 11.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    if (nameAr.isNotBlank() && contactValue.isNotBlank()) {
                        // The blank checks run on untrimmed text, so a value made only of spaces
                        // counts as blank. A value like "  a " passes the check and is saved as
                        // "a". The arguments go in this order: Arabic name, English name, Turkish
                        // name, platform, contact value, emoji.
                        onSave(
                            nameAr.trim(),
                            nameEn.trim(),
                            nameTr.trim(),
                            platform.trim().uppercase(),
                            contactValue.trim(),
                            emoji.trim()
                        )
                    }
                },
                enabled = nameAr.isNotBlank() && contactValue.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary)
            ) {
                // The button label follows the same null check on channel as the title.
                Text(if (channel == null) "حفظ الإضافة" else "تحديث وحفظ")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel calls the same onDismiss as tapping outside the dialog. Neither path
                // passes the edited values anywhere, so they are dropped.
                Text("إلغاء", color = TextGray)
            }
        }
    )
}
