package com.pritezo.fitcloud.sdk.util.download

/**
 * One step of a long job: progress in percent (0..100) and, with the last step, its result.
 */
class ProgressResult<T>(val progress: Int, val result: T? = null)
