/*
 * Declares what a GPS hot-start caller must provide: a logging flag, an optional file directory,
 * and on-demand location and EPO data. Each data request may resolve to an empty Optional.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.v2.model.settings.gps.FcGpsEpoInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.gps.FcGpsLocationInfo
import com.pritezo.fitcloud.sdk.v2.utils.Optional

import io.reactivex.rxjava3.core.Single

import java.io.File

interface FcGpsHotStartProvider {

    fun getLogEnabled(): Boolean

    fun getFileDir(): File?

    fun requestGpsLocationInfo(): Single<Optional<FcGpsLocationInfo>>

    fun requestGpsEpoInfo(): Single<Optional<FcGpsEpoInfo>>

}
