/*
 * Declares device operations that each return an RxJava Completable, Single or Observable, and
 * marks them @CheckResult so the caller has to subscribe to the result. The first nine members
 * carry @IndeterminateApi; the cricket and photovoltaic setters after them do not. The list
 * setters accept null as well as a list. The two methods that take a JSON string return an Int
 * through a Single instead of only completing.
 */
package com.pritezo.fitcloud.sdk.v2.features

import androidx.annotation.CheckResult
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheralData
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheralRequest
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheralResponse
import com.pritezo.fitcloud.sdk.v2.model.special.FcPhotovoltaicStation
import com.pritezo.fitcloud.sdk.v2.model.special.FcVibrationMode
import com.pritezo.fitcloud.sdk.v2.model.special.cricket.FcCricketLiveMatch
import com.pritezo.fitcloud.sdk.v2.model.special.cricket.FcCricketMatchResult
import com.pritezo.fitcloud.sdk.v2.model.special.cricket.FcCricketUpcomingMatch
import com.pritezo.fitcloud.sdk.v2.utils.annotation.IndeterminateApi
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

interface FcSpecialFeature {

    /** Clear the reminder panel */
    @IndeterminateApi
    @CheckResult
    fun dismissNotification(): Completable

    /**
     * Clear reminder records
     *
     * After clearing the reminder records, the reminder information will not appear in the reminder panel.
     *
     * @param deleteIndex Clear the record with the specified index, 0-255
     */
    @IndeterminateApi
    @CheckResult
    fun deleteNotification(deleteAll: Boolean, deleteIndex: Int): Completable

    /**
     * Set custom broadcasts
     *
     * Supporting ODM Customers to Set Broadcaster Content
     *
     * @param values [byte array]
     */
    @IndeterminateApi
    @CheckResult
    fun setCustomAdvertising(values: ByteArray): Completable

    @IndeterminateApi
    @CheckResult
    fun observerPeripheralRequest(): Observable<FcPeripheralRequest>

    @IndeterminateApi
    @CheckResult
    fun setPeripheralResponse(response: FcPeripheralResponse): Completable

    @IndeterminateApi
    @CheckResult
    fun setPeripheralData(data: FcPeripheralData): Completable

    /**
     * Returns an Int in a Single, and nothing shown here defines what that Int means, so callers
     * should not assume which value is success.
     */
    @IndeterminateApi
    @CheckResult
    fun setGgUserInfo(json: String): Single<Int>

    @IndeterminateApi
    @CheckResult
    fun setGgUserData(json: String): Single<Int>

    @IndeterminateApi
    @CheckResult
    fun setVibration(enabled: Boolean, @FcVibrationMode mode: Int): Completable

    @CheckResult
    fun setCricketUpcomingMatches(matches: List<FcCricketUpcomingMatch>?): Completable

    @CheckResult
    fun setCricketLiveMatches(matches: List<FcCricketLiveMatch>?): Completable

    @CheckResult
    fun setCricketMatchesResults(matches: List<FcCricketMatchResult>?): Completable

    /**
     * Takes only match ids, in the wanted order, not match objects; like the other list setters it
     * also accepts null.
     */
    @CheckResult
    fun setCricketMatchesOrders(orderedMatchIds: List<Long>?): Completable

    @CheckResult
    fun setPhotovoltaicStations(stations: List<FcPhotovoltaicStation>?): Completable
}
