package com.example

import com.example.ui.SmartTranslator
import org.junit.Assert.assertEquals
import org.junit.Test

/** J15's offline translation, word by word from the dictionary. */
class SmartTranslatorTest {
    @Test
    fun aCapitalisedDictionaryWordIsTranslatedAndKeepsItsPunctuation() {
        assertEquals("فندق!", SmartTranslator.translate("Hotel!", "ar"))
    }
}
