package com.pritezo.fitcloud.sdk.exception

/**
 * A data sync is already running.
 */
class FcSyncBusyException : FcException("sync busy")
