/*
 * Stores byte arrays in SharedPreferences as single-line Base64 strings and reads them back.
 */
package com.pritezo.fitcloud.sdk.util

import android.content.SharedPreferences
import android.util.Base64

/**
 * Bytes stored by [putByteArray] under [key], or null when nothing (or nothing readable) is stored.
 */
fun getByteArray(preferences: SharedPreferences, key: String): ByteArray? {
    val text = preferences.getString(key, null) ?: return null
    return try {
        // Base64.decode throws IllegalArgumentException on text that is not valid Base64; here
        // that reads as nothing stored.
        Base64.decode(text, Base64.NO_WRAP)
    } catch (e: IllegalArgumentException) {
        null
    }
}

/**
 * Stores [value] as Base64 text; returns the editor so the caller can apply it.
 */
fun putByteArray(editor: SharedPreferences.Editor, key: String, value: ByteArray): SharedPreferences.Editor {
    // Nothing is persisted until the caller applies or commits the editor.
    return editor.putString(key, Base64.encodeToString(value, Base64.NO_WRAP))
}
