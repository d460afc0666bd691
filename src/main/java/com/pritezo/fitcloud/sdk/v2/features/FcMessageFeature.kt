/*
 * Declares the message-related device operations, each marked @CheckResult so the returned
 * Observable or Completable is meant to be subscribed, not dropped. It also adds an extension that
 * narrows a connector's message stream to FcMessageInfo.
 */
package com.pritezo.fitcloud.sdk.v2.features

import androidx.annotation.CheckResult

import com.pritezo.fitcloud.sdk.connector.FcBaseConnector
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMusicState
import com.pritezo.fitcloud.sdk.v2.model.message.FcNotificationType

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

interface FcMessageFeature {

    @CheckResult
    fun observerMessage(): Observable<FcMessageInfo>

    @CheckResult
    fun replayFindPhone(): Completable

    @CheckResult
    fun replayHangUpSms(success: Boolean): Completable

    @CheckResult
    fun stopFindPhone(): Completable

    @CheckResult
    fun findDevice(): Completable


    @CheckResult
    fun setCameraStatus(enterCameraApp: Boolean): Completable

    @CheckResult
    fun setMusicInfo(title: String, artist: String, duration: Long): Completable

    @CheckResult
    fun setMusicState(@FcMusicState state: Int, position: Long, speed: Float): Completable

    @CheckResult
    fun sendNotification(@FcNotificationType type: Int, name: String?, content: String?): Completable

}

/**
 * Observe messages of the connector as [FcMessageInfo]
 */
fun FcBaseConnector.observerFcMessage(): Observable<FcMessageInfo> {
    return observerMessage().map {
        // The cast is unchecked, so a message of any other type throws ClassCastException inside
        // map and ends the returned Observable with an error.
        it as FcMessageInfo
    }
}
