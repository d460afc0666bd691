package com.pritezo.fitcloud.sdk.v2.model.settings.gps

import androidx.annotation.IntDef

/**
 * Current update state
 *
 * Use when [FcNotifyType] is [FcNotifyType.GPS_UPDATE]
 *
 * 当[FcNotifyType]的值为[FcNotifyType.GPS_UPDATE]时
 */
@IntDef(
    FcGpsUpdateState.UNKNOWN,
    FcGpsUpdateState.FAIL,
    FcGpsUpdateState.SUCCESS,
    FcGpsUpdateState.CHECKING,
    FcGpsUpdateState.NONE,
    FcGpsUpdateState.START
)
/**
 * BINARY retention keeps the annotation in class files for lint checks, but it is not readable at
 * runtime.
 */
@Retention(AnnotationRetention.BINARY)
annotation class FcGpsUpdateState {
    /**
     * All states are negative so they can share one Int with update progress, which counts up from
     * START (0).
     */
    companion object {
        /**
         * Error state: unknown
         */
        const val UNKNOWN = -5

        /**
         * Error state: update fail
         */
        const val FAIL = -4

        /**
         * Success state: update success
         */
        const val SUCCESS = -3

        /**
         * Check state: the last update check is successful,
         * and the version of the gps data area is different from the current version,
         * this means there is new version to update.
         *
         * After successful transmission of the new version, the check state will change to the success state
         */
        const val CHECKING = -2

        /**
         * Init state: default value
         */
        const val NONE = -1

        /**
         * Update progress start value
         */
        const val START = 0
    }
}
