/*
 * Looks up a phone number in the contacts provider and returns the first matching display name.
 * Any failure, including a missing permission, is logged and turned into null.
 */
package com.pritezo.fitcloud.sdk.v2.utils

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import timber.log.Timber

/**
 * The display name of the phone's contact with [number], or null when there is none or
 * READ_CONTACTS is not granted.
 */
internal fun findContactName(context: Context, number: String?): String? {
    if (number.isNullOrEmpty()) return null
    return try {
        // The number is URI-encoded so characters such as '+' or '#' stay part of the filter path.
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        // use closes the cursor on every path; only the first matching row is read, and a null
        // cursor or no rows gives null.
        context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    } catch (e: Exception) {
        // Failures are logged with the exception and never passed to the caller.
        Timber.tag("Fc#Contacts").w(e, "findContactName")
        null
    }
}
