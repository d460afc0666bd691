/*
 * One subscription to the watch's messages sends each request to a key press, a volume step, the
 * ringer mode or a music reply. A controller picked from the active media sessions pushes metadata
 * and playback changes back to the watch. Session tracking starts only after
 * setNotificationService gets a listener; until then, music replies describe no session.
 */
package com.pritezo.fitcloud.sdk.v2.features.builtin

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import android.view.KeyEvent
import com.pritezo.fitcloud.sdk.connector.FcBaseConnector
import com.pritezo.fitcloud.sdk.connector.FcConnectorState
import com.pritezo.fitcloud.sdk.v2.features.FcMessageFeature
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.fitcloud.sdk.v2.model.message.FcMusicState
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable
import timber.log.Timber

/**
 * With [mediaControl], the watch's media keys and silent mode act on the phone. With
 * [musicControl], the watch's music state and info requests are answered from the phone's active
 * media session, and that session's changes are pushed to the watch while connected. The session
 * is reached through the notification listener given to [setNotificationService].
 */
internal class MediaControl(
    application: Application,
    private val connector: FcBaseConnector,
    private val messageFeature: FcMessageFeature,
    private val mediaControl: Boolean,
    private val musicControl: Boolean,
) {

    companion object {
        private const val TAG = "Fc#MediaControl"
    }

    private val audioManager = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val sessionManager = application.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
    /**
     * Session-list and controller callbacks are delivered through this handler, so they run on the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The ringer mode before the watch silenced the phone, restored by [exitSilentMode].
     */
    private var ringerModeBeforeSilent = AudioManager.RINGER_MODE_NORMAL

    /**
     * Volatile because it is read on the message subscription's thread and replaced by session
     * callbacks on the main thread.
     */
    @Volatile
    private var controller: MediaController? = null
    /**
     * True only while sessionsListener is registered, so stopListening never removes a listener
     * that was not added.
     */
    private var listening = false

    private val sessionsListener = MediaSessionManager.OnActiveSessionsChangedListener {
        // A null or empty list clears the controller; otherwise the first session listed is
        // followed.
        setController(it?.firstOrNull())
    }

    private val controllerCallback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) {
            // Changes while disconnected are dropped, not queued.
            if (connector.state == FcConnectorState.CONNECTED) send(musicInfo())
        }

        override fun onPlaybackStateChanged(state: PlaybackState?) {
            if (connector.state == FcConnectorState.CONNECTED) send(musicState())
        }
    }

    /**
     * Subscribed at construction whatever the flags; unlisted types, and requests whose switch is
     * off, are ignored.
     */
    private val messageDisposable: Disposable = messageFeature.observerMessage()
        .subscribe({
            when (it.type) {
                FcMessageType.MEDIA_PLAY_PAUSE -> if (mediaControl) pressKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
                FcMessageType.MEDIA_NEXT -> if (mediaControl) pressKey(KeyEvent.KEYCODE_MEDIA_NEXT)
                FcMessageType.MEDIA_PREVIOUS -> if (mediaControl) pressKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
                FcMessageType.MEDIA_VOLUME_UP -> if (mediaControl) adjustVolume(AudioManager.ADJUST_RAISE)
                FcMessageType.MEDIA_VOLUME_DOWN -> if (mediaControl) adjustVolume(AudioManager.ADJUST_LOWER)
                FcMessageType.MEDIA_SILENT_MODE -> if (mediaControl) enterSilentMode()
                FcMessageType.MUSIC_STATE -> if (musicControl) send(musicState())
                FcMessageType.MUSIC_INFO -> if (musicControl) send(musicInfo())
            }
        }, {
            Timber.tag(TAG).w(it)
        })

    private fun pressKey(keyCode: Int) {
        // Both a down and an up event are sent, so the receiving app sees one complete press.
        audioManager.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        audioManager.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    private fun adjustVolume(direction: Int) {
        // FLAG_SHOW_UI shows the system volume panel for each step.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI)
    }

    /**
     * Changing to or from silent needs notification policy access since Android 7; without it the
     * change is only logged.
     */
    private fun setRingerMode(mode: Int) {
        try {
            audioManager.ringerMode = mode
        } catch (e: SecurityException) {
            Timber.tag(TAG).w(e, "setRingerMode")
        }
    }

    private fun enterSilentMode() {
        // A request while already silent changes nothing, so the saved mode keeps what was set
        // before the first request. For example, after vibrate and two silent requests, the saved
        // mode is still vibrate.
        val mode = audioManager.ringerMode
        if (mode != AudioManager.RINGER_MODE_SILENT) {
            ringerModeBeforeSilent = mode
            setRingerMode(AudioManager.RINGER_MODE_SILENT)
        }
    }

    fun exitSilentMode() {
        // The saved mode is restored only while the phone is still silent; a mode the user changed
        // since is left alone.
        if (mediaControl && audioManager.ringerMode == AudioManager.RINGER_MODE_SILENT) {
            setRingerMode(ringerModeBeforeSilent)
        }
    }

    /**
     * A null service stops following the media sessions.
     */
    fun setNotificationService(service: NotificationListenerService?) {
        if (!musicControl) return
        // Stopping first makes a second call replace the earlier listener instead of adding
        // another.
        stopListening()
        if (service == null) return
        try {
            // The component names the given listener service, which the session manager checks
            // against the enabled notification listeners.
            val component = ComponentName(service, service.javaClass)
            sessionManager.addOnActiveSessionsChangedListener(sessionsListener, component, handler)
            // Set right after the add succeeds, so if getActiveSessions then fails, stopListening
            // still removes the listener.
            listening = true
            setController(sessionManager.getActiveSessions(component).firstOrNull())
        } catch (e: SecurityException) {
            // The listener is not enabled for notification access.
            Timber.tag(TAG).w(e, "setNotificationService")
        }
    }

    private fun stopListening() {
        if (listening) {
            sessionManager.removeOnActiveSessionsChangedListener(sessionsListener)
            listening = false
        }
        controller?.unregisterCallback(controllerCallback)
        controller = null
    }

    private fun setController(newController: MediaController?) {
        val old = controller
        // The same token means the same session, so nothing is registered or sent again. Two nulls
        // also compare equal, so having no session stays quiet.
        if (old?.sessionToken == newController?.sessionToken) return
        old?.unregisterCallback(controllerCallback)
        controller = newController
        newController?.registerCallback(controllerCallback, handler)
        // A new session is announced at once while connected, info first and then state.
        if (connector.state == FcConnectorState.CONNECTED) {
            send(musicInfo())
            send(musicState())
        }
    }

    /**
     * Without a session, the title and artist are empty and the duration 0.
     */
    private fun musicInfo(): Completable {
        val metadata = controller?.metadata
        val title = metadata?.getString(MediaMetadata.METADATA_KEY_TITLE) ?: ""
        val artist = metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST) ?: ""
        // getLong gives 0 for a missing duration; the value is in milliseconds, as MediaMetadata
        // stores it.
        val duration = metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L
        return messageFeature.setMusicInfo(title, artist, duration)
    }

    /**
     * Playing, buffering and seeking count as playing, paused as paused, anything else (or no
     * session) as stopped. A playing position runs on from its last update at the session's speed.
     */
    private fun musicState(): Completable {
        val playback = controller?.playbackState
            ?: return messageFeature.setMusicState(FcMusicState.STOP, 0, 0f)
        val state = when (playback.state) {
            PlaybackState.STATE_PLAYING, PlaybackState.STATE_BUFFERING,
            PlaybackState.STATE_FAST_FORWARDING, PlaybackState.STATE_REWINDING -> FcMusicState.PLAYING
            PlaybackState.STATE_PAUSED -> FcMusicState.PAUSE
            else -> FcMusicState.STOP
        }
        // Example: position 10000 ms, last updated 5000 ms ago at speed 1.5, gives 10000 + 7500 =
        // 17500. lastPositionUpdateTime uses the elapsedRealtime clock, which is why that clock is
        // the one subtracted.
        var position = playback.position
        // An update time of 0 means no known update, so the stored position is sent unchanged.
        if (state == FcMusicState.PLAYING && playback.lastPositionUpdateTime > 0) {
            position += ((SystemClock.elapsedRealtime() - playback.lastPositionUpdateTime) * playback.playbackSpeed).toLong()
        }
        // The floor catches rewinding: position 2000 after 5000 ms at speed -1 gives -3000, which
        // is sent as 0.
        return messageFeature.setMusicState(state, position.coerceAtLeast(0), playback.playbackSpeed)
    }

    private fun send(completable: Completable) {
        // The disposable is not kept, so release does not stop sends already under way, and
        // failures are only logged.
        completable.subscribe({}, { Timber.tag(TAG).w(it, "send") })
    }

    fun release() {
        messageDisposable.dispose()
        stopListening()
    }
}
