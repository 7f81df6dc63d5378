package com.example.ui

object SafeInput {
    // General text
    // Allows: letters, digits, whitespace and the punctuation . , - _ ( ) ? ! : ، ؟ ؛ + @ = [ ]
    fun clean(text: String): String {
        // isLetterOrDigit is Unicode-aware, so Arabic and other scripts pass; Arabic punctuation
        // must be listed separately.
        return text.filter { it.isLetterOrDigit() || it.isWhitespace() || it in listOf('.', ',', '-', '_', '(', ')', '?', '!', ':', '،', '؟', '؛', '+','@','=','[',']') }
    }

    // Search queries (letters, digits and whitespace only)
    // Removes all other symbols (!@#$%^&*...)
    fun cleanSearch(text: String): String {
        return text.filter { it.isLetterOrDigit() || it.isWhitespace() }
    }

    // Email (letters, digits and @ . - _ +)
    fun cleanEmail(text: String): String {
        return text.filter { it.isLetterOrDigit() || it in listOf('@', '.', '-', '_', '+') }
    }

    // Coordinates (Digits, Dot, Minus)
    fun cleanCoordinate(text: String): String {
        // This only drops characters and does not validate, so "1-2.3.4" passes unchanged.
        return text.filter { it.isDigit() || it in listOf('.', '-') }
    }

    // URL (letters, digits and common URL characters)
    fun cleanUrl(text: String): String {
        return text.filter { it.isLetterOrDigit() || it in listOf('.', ':', '/', '?', '&', '=', '%', '-', '_', '+', ',', ';', '#', '~') }
    }
}
