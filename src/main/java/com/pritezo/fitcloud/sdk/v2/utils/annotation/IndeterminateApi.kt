package com.pritezo.fitcloud.sdk.v2.utils.annotation

/**
 * Marks an API whose behaviour on the device is not settled yet. A plain marker: using it needs no
 * opt-in.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class IndeterminateApi
