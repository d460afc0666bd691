/*
 * Declares the contract for data sync, live health and ECG readings, and real-time sport sessions.
 * Sync runs as a stream with a separate state stream and a synchronous busy check. A session is
 * named by an integer sportTimeId that start, stop, pause, resume and report all take.
 */
package com.pritezo.fitcloud.sdk.v2.features

import androidx.annotation.CheckResult

import com.pritezo.fitcloud.sdk.v2.model.data.FcHealthDataResult
import com.pritezo.fitcloud.sdk.v2.model.data.FcHealthDataType
import com.pritezo.fitcloud.sdk.v2.model.data.FcSportRealTimeData
import com.pritezo.fitcloud.sdk.v2.model.data.FcSportRealTimeStatus
import com.pritezo.fitcloud.sdk.v2.model.data.FcSportRealTimeType
import com.pritezo.fitcloud.sdk.v2.model.data.FcSyncData

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

interface FcDataFeature {

    @CheckResult
    fun syncData(): Observable<FcSyncData>

    @CheckResult
    fun observerSyncState(): Observable<Int>

    fun isSyncing(): Boolean

    /**
     * Synchronous and returns only a flag, with no stream to follow the change.
     */
    fun willExitSleepMonitor(): Boolean

    @CheckResult
    fun openHealthRealTimeData(@FcHealthDataType healthType: Int): Observable<FcHealthDataResult>

    /**
     * The overload adds a minute count; its first parameter is spelled healthyType, unlike
     * healthType above.
     */
    @CheckResult
    fun openHealthRealTimeData(@FcHealthDataType healthyType: Int, minute: Int): Observable<FcHealthDataResult>

    @CheckResult
    fun openEcgRealTimeData(): Observable<IntArray>

    /**
     * The same sportTimeId must be passed to the later stop, pause, resume and report calls for
     * that session.
     */
    @CheckResult
    fun startSportRealTime(sportTimeId: Int, @FcSportRealTimeType sportType: Int): Completable

    @CheckResult
    fun stopSportRealTime(sportTimeId: Int): Completable

    /**
     * Unlike start and stop, pause and resume return a Boolean result, so the caller gets an
     * answer back rather than bare completion.
     */
    @CheckResult
    fun pauseSportRealTime(sportTimeId: Int, durationSecond: Int): Single<Boolean>

    @CheckResult
    fun resumeSportRealTime(sportTimeId: Int, durationSecond: Int): Single<Boolean>

    @CheckResult
    fun observerSportRealTimeStatus(): Observable<FcSportRealTimeStatus>

    @CheckResult
    fun requestSportRealTimeStatus(): Single<FcSportRealTimeStatus>

    @CheckResult
    fun observerSportRealTimeData(): Observable<FcSportRealTimeData>

    @CheckResult
    fun reportSportRealTimeData(
        sportTimeId: Int, distance: Float, calorie: Int, pace: Int, durationSecond: Int,
    ): Completable

}
