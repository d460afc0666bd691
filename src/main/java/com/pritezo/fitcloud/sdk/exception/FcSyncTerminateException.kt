package com.pritezo.fitcloud.sdk.exception

/**
 * The device ended a sync transfer early or with a mismatch; the argument names the transfer.
 */
class FcSyncTerminateException(type: Int) : FcException("sync terminated, type $type")
