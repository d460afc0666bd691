/*
 * Carries errorCode beside the message and cause, so callers branch on the kind without the cause.
 * FileDownloader gives ERROR_TIMEOUT for socket timeouts, ERROR_SOURCE for FileNotFoundException,
 * HTTP statuses and bad URLs, and ERROR_NETWORK for other I/O errors.
 */
package com.pritezo.fitcloud.sdk.util.download

/**
 * A failed download. errorCode is one of the ERROR_ constants.
 */
class FileDownloadException(
    val errorCode: Int,
    val errorMessage: String?,
    cause: Throwable? = null
) : Exception(errorMessage, cause) {

    companion object {
        /** The server cannot be reached (no network, unknown host, connection refused or lost). */
        const val ERROR_NETWORK = 0

        /** The server did not answer in time. */
        const val ERROR_TIMEOUT = 1

        /** The local file cannot be written (no directory, no space). */
        const val ERROR_STORAGE = 2

        /** The source is missing or refused (an HTTP status other than 2xx, a missing file, a bad URL). */
        const val ERROR_SOURCE = 3
    }
}
