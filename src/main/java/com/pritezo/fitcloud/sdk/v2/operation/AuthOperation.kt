/*
 * Performs device authentication and tracks whether the next request is a first bind or login.
 * applyAuth sets the user id and mode, and getSend and getReceive build the request and the
 * expected reply from them. receiveCompose advances that state after each success, and all of
 * these fields are read and written under this object's monitor.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.adapter.FcAbsResponseOperation
import com.pritezo.fitcloud.sdk.exception.FcAuthException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser
import io.reactivex.rxjava3.core.ObservableTransformer
import timber.log.Timber

class AuthOperation : FcAbsResponseOperation<Unit>() {

    companion object {
        const val TAG = "Fc#AuthOperation"
    }

    private var firstAuth = true
    private var userId: String = ""
    private var bindOrLogin = true

    @Synchronized
    fun isBindOrLogin(): Boolean {
        return bindOrLogin
    }

    fun applyAuth(userId: String, bindOrLogin: Boolean): Boolean = synchronized(this) {
        Timber.tag(TAG).i("apply firstAuth:%b userId:%s bindOrLogin:%b", firstAuth, userId, bindOrLogin)
        // Compares against the mode actually in effect. After a first success (firstAuth false),
        // applyAuth(sameId, true) still counts as a change and re-arms the first-auth request.
        val change = (this.userId != userId || (this.bindOrLogin && firstAuth) != bindOrLogin)
        if (change) {
            this.userId = userId
            this.bindOrLogin = bindOrLogin
            firstAuth = true
        }
        change
    }

    override fun getSend(): FcProtocolPacket {
        return if (FcSDK.ECG_PRODUCTION_TEST) {
            AssistInfoPacketParser.requestAuth()
        } else {
            synchronized(this) {
                Timber.tag(TAG).i("getSend firstAuth:%b userId:%s bindOrLogin:%b", firstAuth, userId, bindOrLogin)
                // Only the first authentication after a change sends the bind or login flag as
                // true.
                AssistInfoPacketParser.requestAuth((firstAuth && bindOrLogin), userId)
            }
        }
    }

    override fun getReceive(): FcProtocolPacket? {
        return if (FcSDK.ECG_PRODUCTION_TEST) {
            null
        } else {
            synchronized(this) {
                AssistInfoPacketParser.receiveAuth((firstAuth && bindOrLogin))
            }
        }
    }

    /**
     * Evaluated once at construction, unlike getSend and getReceive, which check the flag on each
     * call.
     */
    override var receiveCompose: ObservableTransformer<FcProtocolPacket, Unit>? = if (!FcSDK.ECG_PRODUCTION_TEST) {
        ObservableTransformer { packetObservable ->
            packetObservable
                .map {
                    val result = AssistInfoPacketParser.getAuthResult(it)
                    // Result 0 is success: the first success clears firstAuth and a later one
                    // clears bindOrLogin. Any other code fails the stream with FcAuthException
                    // carrying that code.
                    if (result == 0) {
                        synchronized(this@AuthOperation) {
                            if (firstAuth) {
                                firstAuth = false
                            } else {
                                bindOrLogin = false
                            }
                        }
                    } else {
                        throw FcAuthException(result)
                    }
                }
        }
    } else {
        null
    }

}
