package com.pritezo.fitcloud.sdk.v2.model.settings

/**
 * @param isCharging 是否正在充电
 * @param batteryCount 电池总数
 * @param percentage 电量百分比
 */
data class FcBatteryStatus(
    val isCharging: Boolean,
    val batteryCount: Int,
    val percentage: Int
)
