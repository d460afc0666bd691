/*
 * Plain holder of a title, a message and an optional list of tag pairs.
 */
package com.pritezo.fitcloud.sdk.v2.operation

/**
 * Every field is nullable, and cusQrds defaults to null rather than an empty list.
 */
data class UserQrdInfo(
    val title: String?,
    val msg: String?,
    val cusQrds: List<CusQrd>? = null,
) {
    /**
     * One tagUrl and tagTitle pair, either of which may be null.
     */
    data class CusQrd(
        val tagUrl: String?,
        val tagTitle: String?,
    )
}
