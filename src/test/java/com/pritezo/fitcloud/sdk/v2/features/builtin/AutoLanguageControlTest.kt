/*
 * Checks AutoLanguageControl.languageOf on several locale tags, including script and region forms.
 * An unknown tag falls back to 1, the same id as en-US.
 */
package com.pritezo.fitcloud.sdk.v2.features.builtin

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class AutoLanguageControlTest {

    @Test
    fun languageIdFromLocale() {
        val ids = listOf("zh-CN", "zh-Hant-HK", "en-US", "fr", "in-ID", "xx").map {
            AutoLanguageControl.languageOf(Locale.forLanguageTag(it)).toInt()
        }
        assertEquals(listOf(0, 2, 1, 6, 14, 1), ids)
    }
}
