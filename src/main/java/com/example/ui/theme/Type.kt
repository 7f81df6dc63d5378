package com.example.ui.theme

import androidx.compose.material3.Typography

// Material 3 default text styles; MyApplicationTheme passes this to MaterialTheme.
val Typography = Typography()
