/*
 * Shows a piece of text with a tap-to-translate control that switches between the original and a
 * translation fetched on demand. The source language comes from SmartTranslator.detectLanguage,
 * and the target is derived from it and preferredTargetLang. A tap while untranslated launches a
 * coroutine that awaits SmartTranslator.translateAsync and stores the result in remembered state.
 * What is shown (the text, spinner or icon, label and badge) comes from isTranslated,
 * translatedText and isLoading. A tap while translated only flips back to the original.
 */
package com.example.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GTranslate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.TextWhite
import kotlinx.coroutines.launch

@Composable
fun TranslatableText(
    originalText: String,
    modifier: Modifier = Modifier,
    color: Color = TextWhite,
    fontSize: TextUnit = 14.sp,
    fontWeight: FontWeight = FontWeight.Normal,
    lineHeight: TextUnit = TextUnit.Unspecified,
    maxLines: Int = Integer.MAX_VALUE,
    preferredTargetLang: String = "ar",
    showTranslateButton: Boolean = true
) {
    // Keyed on originalText, so a new text starts untranslated.
    var isTranslated by remember(originalText) { mutableStateOf(false) }
    var translatedText by remember(originalText) { mutableStateOf("") }
    // Unlike the two states above, this one has no originalText key, so its value carries over
    // when the composable receives a new text.
    var isLoading by remember { mutableStateOf(false) }
    
    // Detection runs once per distinct originalText rather than on every recomposition.
    val detectedLang = remember(originalText) {
        SmartTranslator.detectLanguage(originalText)
    }
    
    // if detected is different from preferred, target is preferred.
    // if same, target is the *other* main language (either 'en' or 'ar')
    val targetLang = remember(detectedLang, preferredTargetLang) {
        // For example, detected "en" with preferred "ar" gives "ar", detected "ar" with preferred
        // "ar" gives "en", and detected "tr" with preferred "tr" gives "ar" because any preference
        // other than "ar" maps to "ar".
        if (detectedLang != preferredTargetLang) {
            preferredTargetLang
        } else {
            if (preferredTargetLang == "ar") "en" else "ar"
        }
    }

    val scope = rememberCoroutineScope()

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Display either original or translated text
        val displayTextValue = if (isTranslated && translatedText.isNotBlank()) {
            translatedText
        } else {
            originalText
        }

        // AnimatedContent cross-fades whenever the chosen string changes. Because a blank
        // translatedText falls back to originalText, an empty translation result leaves the
        // original on screen even after isTranslated becomes true.
        AnimatedContent(
            targetState = displayTextValue,
            transitionSpec = {
                fadeIn() togetherWith fadeOut()
            },
            label = "text_translation_transition"
        ) { currentDisplay ->
            Text(
                text = currentDisplay,
                color = color,
                fontSize = fontSize,
                fontWeight = fontWeight,
                lineHeight = lineHeight,
                maxLines = maxLines
            )
        }

        // Translation action button (hidden for very short texts, single character, etc.)
        if (showTranslateButton && originalText.trim().length >= 2) {
            // The trim check hides the control for input like " a ", which trims to one character,
            // and for empty or all-whitespace text.
            Row(
                modifier = Modifier
                    .padding(top = 6.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .clickable {
                        // The coroutine runs in the composition's scope, so it is cancelled if
                        // this composable leaves composition before translateAsync returns.
                        if (!isTranslated) {
                            isLoading = true
                            scope.launch {
                                val res = SmartTranslator.translateAsync(originalText, targetLang)
                                // The result is stored before isTranslated is set, so the text
                                // switch and the label change happen in the same state update.
                                translatedText = res
                                isLoading = false
                                isTranslated = true
                            }
                        } else {
                            // translatedText is kept here, but the next tap still calls
                            // translateAsync again because only isTranslated is checked.
                            isTranslated = false
                        }
                    }
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The spinner takes the icon's place while a request is pending, so the row keeps
                // a single leading element.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(12.dp),
                        color = AmberPrimary,
                        strokeWidth = 1.5.dp
                    )
                } else {
                    Icon(
                        imageVector = Icons.Default.GTranslate,
                        contentDescription = "Translate",
                        modifier = Modifier.size(14.dp),
                        tint = AmberPrimary
                    )
                }

                Text(
                    text = if (isLoading) {
                        // UI labels follow preferredTargetLang: "en" and "tr" get their own
                        // strings, and any other value gets the Arabic one.
                        if (preferredTargetLang == "en") "Translating..." else if (preferredTargetLang == "tr") "Çevriliyor..." else "جاري الترجمة..."
                    } else if (isTranslated) {
                        if (preferredTargetLang == "en") "Show Original" else if (preferredTargetLang == "tr") "Orijinali Göster" else "عرض النص الأصلي"
                    } else {
                        // Both branches name the language the tap will translate into, since
                        // targetLang equals preferredTargetLang whenever the detected language
                        // differs from it.
                        if (detectedLang != preferredTargetLang) {
                            if (preferredTargetLang == "en") "🌐 Translate to English" 
                            else if (preferredTargetLang == "tr") "🌐 Türkçe'ye çevir"
                            else "🌐 ترجمة إلى العربية"
                        } else {
                            // text is already in the preferred language, so offer the other one
                            if (targetLang == "tr") "🌐 Türkçe'ye çevir"
                            else if (targetLang == "en") "🌐 Translate to English"
                            else "🌐 ترجمة إلى العربية"
                        }
                    },
                    color = AmberPrimary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )

                // The badge names targetLang, shown only after a translation, with the same rule
                // as the labels: any value other than "tr" or "en" shows the Arabic name.
                if (isTranslated) {
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = AmberPrimary.copy(alpha = 0.15f)
                    ) {
                        Text(
                            text = if (targetLang == "tr") "Türkçe" else if (targetLang == "en") "English" else "عربي",
                            modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                            color = AmberPrimary,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}
