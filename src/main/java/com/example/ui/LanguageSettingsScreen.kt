/*
 * Offers two rows of filter chips, one for language and one for theme. Each chip writes its key
 * through the repository, and the selected chip is whichever key the stored flow reports back, so
 * the selection moves only after the stored value changes. Keys are compared ignoring case, so
 * "dark" and "DARK" select the same chip.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.database.languageFlow
import com.example.data.database.themeFlow
import com.example.ui.theme.TextGray
import kotlinx.coroutines.launch

/**
 * The app language (ar, en, tr; setLanguage, read back through languageFlow) and the theme
 * (LIGHT, DARK; setTheme, read back through themeFlow), which MainActivity's theme follows at once.
 */
@Composable
fun LanguageSettingsScreen(viewModel: MainViewModel) {
    val repository = viewModel.repository
    val scope = rememberCoroutineScope()
    // Shows "ar" and "LIGHT" until the stored values arrive. Collection pauses while the lifecycle
    // is below STARTED.
    val language by remember { repository.languageFlow }.collectAsStateWithLifecycle(initialValue = "ar")
    val theme by remember { repository.themeFlow }.collectAsStateWithLifecycle(initialValue = "LIGHT")

    Scaffold(
        topBar = {
            BackTopBar("إعدادات اللغة", viewModel)
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("لغة التطبيق", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // APP_LANGUAGES supplies key-and-label pairs, which are destructured for each
                // chip.
                APP_LANGUAGES.forEach { (key, label) ->
                    FilterChip(
                        selected = language.equals(key, ignoreCase = true),
                        onClick = { scope.launch { repository.setLanguage(key) } },
                        label = { Text(label) }
                    )
                }
            }
            // Short hint text shown under the language chips.
            Text("تُعرض أسماء قنوات الدعم باللغة المختارة.", color = TextGray, fontSize = 12.sp)

            Text("مظهر التطبيق", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // These keys are written by setTheme and must match the values themeFlow reports,
                // apart from case.
                listOf("LIGHT" to "☀️ فاتح", "DARK" to "🌙 داكن").forEach { (key, label) ->
                    FilterChip(
                        selected = theme.equals(key, ignoreCase = true),
                        onClick = { scope.launch { repository.setTheme(key) } },
                        label = { Text(label) }
                    )
                }
            }
        }
    }
}
