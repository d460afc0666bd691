package com.pritezo.fitcloud.sdk.v2.model.data

/**
 * Sync data types: 1 step, 2 sleep, 3 heart rate, 4 oxygen, 5 blood pressure, 6 respiratory rate,
 * 7 ECG, 10 GPS, 16 sport, 17 temperature, 18 pressure, 19 game, 255 today total; a measured type
 * is its periodic type plus 128 (131, 132, 133, 134, 145, 146).
 */
@Retention(AnnotationRetention.BINARY)
annotation class FcSyncDataType
