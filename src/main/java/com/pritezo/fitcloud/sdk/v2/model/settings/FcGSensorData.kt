/*
 * Holds one x, y, z reading with a flag saying whether it's valid.
 */
package com.pritezo.fitcloud.sdk.v2.model.settings

data class FcGSensorData(
    /**
     * 数据是否有效
     */
    val valid: Boolean,
    val x: Int,
    val y: Int,
    val z: Int
)
