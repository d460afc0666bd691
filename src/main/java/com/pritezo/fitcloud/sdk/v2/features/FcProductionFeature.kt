package com.pritezo.fitcloud.sdk.v2.features

import androidx.annotation.CheckResult
import androidx.annotation.IntDef
import com.pritezo.fitcloud.sdk.v2.model.production.FcAssistInfo
import com.pritezo.fitcloud.sdk.v2.model.production.FcSleepRawItem
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

interface FcProductionFeature {

    /**
     * Set to engineering mode
     */
    @CheckResult
    fun setEngineeringMode(): Completable

    @CheckResult
    fun setSuccessPage(@SuccessPage successPage: Int, durationSeconds: Int, @SuccessAction successAction: Int): Completable

    @CheckResult
    fun setDeviceName(
            @SetNameMode setNameMode: Int,
            @SuccessAction successAction: Int,
            broadcastAddSuffix: Boolean,
            uiAddSuffix: Boolean,
            spacer: Byte,
            content: String?
    ): Single<Boolean>

    @CheckResult
    fun setAudioDeviceName(
            @SetNameMode setNameMode: Int,
            @SuccessAction successAction: Int,
            @AudioBtSuffix audioBtSuffix: Int,
            spacer: Byte,
            content: String?
    ): Single<Boolean>

    /**
     * Set device address
     *
     * Update device address
     *
     * @param address Device address
     * @param successAction Action to do after modification
     *
     * @return True if the setting is successful and the set [successAction] is don't request
     */
    @CheckResult
    fun setDeviceAddress(address: Long, @SuccessAction successAction: Int): Single<Boolean>

    /**
     * Get data from g sensor
     */
    @CheckResult
    fun openGSensorRealTimeData(): Observable<ByteArray>

    /**
     * The Int result is a code, not a count.
     */
    @CheckResult
    fun setSubProjectNum(subProjectNum: String): Single<Int>

    @CheckResult
    fun requestSleepRaw(): Single<List<FcSleepRawItem>>

    @CheckResult
    fun requestAssistInfo(): Single<FcAssistInfo>

    /**
     * BINARY retention keeps the annotation in class files for lint checks, but it cannot be read
     * by reflection at runtime.
     */
    @Retention(AnnotationRetention.BINARY)
    @IntDef(
            SuccessPage.UPGRADE_FIRMWARE,
            SuccessPage.UPGRADE_UI,
            SuccessPage.MODIFY_NAME,
            SuccessPage.MODIFY_ADDRESS
    )
    /**
     * The codes are the odd values 0x01 to 0x07. 0x02, 0x04 and 0x06 are not members, so lint
     * rejects them.
     */
    annotation class SuccessPage {
        companion object {
            const val UPGRADE_FIRMWARE = 0x01

            const val UPGRADE_UI = 0x03

            const val MODIFY_NAME = 0x05

            const val MODIFY_ADDRESS = 0x07
        }
    }

    @Retention(AnnotationRetention.BINARY)
    @IntDef(
            SuccessAction.NONE,
            SuccessAction.REBOOT,
            SuccessAction.SHUTDOWN,
            SuccessAction.RESET_AND_REBOOT,
            SuccessAction.RESET_AND_SHUTDOWN
    )
    /**
     * The docs below speak of firmware upgrades, but the name and address setters also take these
     * actions after their own change.
     */
    annotation class SuccessAction {
        companion object {
            /**
             * No operation after successful firmware upgrade
             */
            const val NONE = 0x00

            /**
             * Restart after successful firmware upgrade
             */
            const val REBOOT = 0x01

            /**
             * Shutdown after successful firmware upgrade
             */
            const val SHUTDOWN = 0x02

            /**
             * Restore factory settings and restart after successful firmware upgrade
             */
            const val RESET_AND_REBOOT = 0x03

            /**
             * Restore factory settings and shutdown after successful firmware upgrade
             */
            const val RESET_AND_SHUTDOWN = 0x04
        }
    }

    @Retention(AnnotationRetention.BINARY)
    @IntDef(SetNameMode.CLEAR, SetNameMode.NORMAL)
    annotation class SetNameMode {
        /**
         * NORMAL is 0x5a, not 1. Only 0x00 and 0x5a satisfy the IntDef.
         */
        companion object {
            /** Empty name */
            const val CLEAR = 0x00

            /** Write into user name */
            const val NORMAL = 0x5a
        }
    }

    @Retention(AnnotationRetention.BINARY)
    @IntDef(AudioBtSuffix.NONE, AudioBtSuffix.MASTER, AudioBtSuffix.AUDIO)
    annotation class AudioBtSuffix {
        companion object {
            /** Do not use bt name suffix */
            const val NONE = 0

            /** Use the user name of the main BT as the suffix */
            const val MASTER = 1

            /** Use the user name of the audio BT as the suffix */
            const val AUDIO = 2
        }
    }

    @Retention(AnnotationRetention.BINARY)
    @IntDef(
            SetSubProjectNumResult.SUCCESS,
            SetSubProjectNumResult.FAILED,
            SetSubProjectNumResult.UN_SUPPORT,
            SetSubProjectNumResult.NOT_ALLOWED,
            SetSubProjectNumResult.DENIED
    )
    /**
     * The result codes are sparse (0, 1, 3, 5, 7). 2, 4 and 6 are not members.
     */
    annotation class SetSubProjectNumResult {
        companion object {
            const val SUCCESS = 0

            const val FAILED = 1

            const val UN_SUPPORT = 3

            const val NOT_ALLOWED = 5

            const val DENIED = 7
        }
    }

}
