package com.pritezo.fitcloud.sdk.v2.model.settings

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * The kind of a schedule, one byte as the watch numbers it; 0 is the plain kind.
 */
@Retention(AnnotationRetention.BINARY)
annotation class FcScheduleType
