/*
 * Gives each config model a toBuilder extension that returns that model's Builder, ready for
 * editing. A null receiver gets a builder with default bytes. A present model seeds its builder
 * with copyBytes, so edits made through the builder do not reach the original model's array. All
 * fourteen functions follow this one pattern, so a new config type needs only a matching entry.
 */
package com.pritezo.fitcloud.sdk.v2.model.config

/**
 * For a simulated or empty model, copyBytes returns null. This branch then builds from null, the
 * same input the no-argument Builder() passes by default.
 */
fun FcBloodPressureConfig?.toBuilder(): FcBloodPressureConfig.Builder =
    if (this == null) FcBloodPressureConfig.Builder() else FcBloodPressureConfig.Builder(
        copyBytes()
    )

fun FcBloodPressureAlarmConfig?.toBuilder(): FcBloodPressureAlarmConfig.Builder =
    if (this == null) FcBloodPressureAlarmConfig.Builder() else FcBloodPressureAlarmConfig.Builder(
        copyBytes()
    )

fun FcDrinkWaterConfig?.toBuilder(): FcDrinkWaterConfig.Builder =
    if (this == null) FcDrinkWaterConfig.Builder() else FcDrinkWaterConfig.Builder(
        copyBytes()
    )

/**
 * The same pattern applies here; the resulting DND builder clamps any start or end time set on it
 * to a minute of day.
 */
fun FcDNDConfig?.toBuilder(): FcDNDConfig.Builder =
    if (this == null) FcDNDConfig.Builder() else FcDNDConfig.Builder(copyBytes())

fun FcFunctionConfig?.toBuilder(): FcFunctionConfig.Builder =
    if (this == null) FcFunctionConfig.Builder() else FcFunctionConfig.Builder(copyBytes())

fun FcHandWashingReminderConfig?.toBuilder(): FcHandWashingReminderConfig.Builder =
    if (this == null) FcHandWashingReminderConfig.Builder() else FcHandWashingReminderConfig.Builder(
        copyBytes()
    )

fun FcHealthMonitorConfig?.toBuilder(): FcHealthMonitorConfig.Builder =
    if (this == null) FcHealthMonitorConfig.Builder() else FcHealthMonitorConfig.Builder(
        copyBytes()
    )

fun FcHeartRateAlarmConfig?.toBuilder(): FcHeartRateAlarmConfig.Builder =
    if (this == null) FcHeartRateAlarmConfig.Builder() else FcHeartRateAlarmConfig.Builder(
        copyBytes()
    )

fun FcNotificationConfig?.toBuilder(): FcNotificationConfig.Builder =
    if (this == null) FcNotificationConfig.Builder() else FcNotificationConfig.Builder(
        copyBytes()
    )

fun FcPageConfig?.toBuilder(): FcPageConfig.Builder =
    if (this == null) FcPageConfig.Builder() else FcPageConfig.Builder(copyBytes())

fun FcProtectionReminderConfig?.toBuilder(): FcProtectionReminderConfig.Builder =
    if (this == null) FcProtectionReminderConfig.Builder() else FcProtectionReminderConfig.Builder(
        copyBytes()
    )

fun FcScreenVibrateConfig?.toBuilder(): FcScreenVibrateConfig.Builder =
    if (this == null) FcScreenVibrateConfig.Builder() else FcScreenVibrateConfig.Builder(
        copyBytes()
    )

fun FcSedentaryConfig?.toBuilder(): FcSedentaryConfig.Builder =
    if (this == null) FcSedentaryConfig.Builder() else FcSedentaryConfig.Builder(
        copyBytes()
    )

fun FcTurnWristLightingConfig?.toBuilder(): FcTurnWristLightingConfig.Builder =
    if (this == null) FcTurnWristLightingConfig.Builder() else FcTurnWristLightingConfig.Builder(
        copyBytes()
    )

fun FcWomenHealthConfig?.toBuilder(): FcWomenHealthConfig.Builder =
    if (this == null) FcWomenHealthConfig.Builder() else FcWomenHealthConfig.Builder(
        copyBytes()
    )
