package com.pritezo.fitcloud.sdk.exception

/**
 * The device refused to start a data sync; [reason] is the code it gave.
 */
class FcSyncStartFailedException(val reason: Int) : FcException("sync start failed, reason $reason")
