/*
 * Tests the jobs that FcBuiltInFeatures switches on for a connected SdkSession: automatic
 * language, media keys and silent mode, music info, telephony, notification forwarding and SMS
 * forwarding. It also tests the NotificationListenerServiceUtil helpers. Each test starts a
 * session with the chosen flags and a notification config item. It then pushes watch packets or
 * Android events and awaits the packets the watch receives. The listener and receiver subclasses
 * find their FcSDK through the companion sdk, which session() sets, so Android components always
 * talk to the latest session.
 */
package com.pritezo.fitcloud.sdk.v2.jobs

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.os.Process
import android.content.pm.PackageManager
import android.provider.Settings
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.view.KeyEvent
import com.pritezo.fitcloud.sdk.standin.ShadowWatchDevice
import com.pritezo.fitcloud.sdk.standin.ShadowWatchGatt
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.SdkSession
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.bytes
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.hex
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.packet
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.until
import com.pritezo.fitcloud.sdk.v2.features.FcBuiltInFeatures
import com.pritezo.fitcloud.sdk.v2.model.config.FcNotificationConfig
import com.pritezo.fitcloud.sdk.v2.utils.notification.AbsNotificationListenerService2
import com.pritezo.fitcloud.sdk.v2.utils.notification.AbsSmsBroadcastReceiver2
import com.pritezo.fitcloud.sdk.v2.utils.notification.NotificationListenerServiceUtil as Nls
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNotificationListenerService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWatchDevice::class, ShadowWatchGatt::class])
class BuiltInJobsTest {

    /** The app's part of a notification listener: its FcSDK and the apps it forwards. */
    class AppListener : AbsNotificationListenerService2() {
        override fun getFcSDK(context: Context) = sdk
        /**
         * 512 is 1 shl 9 and 32768 is 1 shl 15. A notification is forwarded only if its app's bit
         * is set both here and in the watch's notification config.
         */
        override fun getAppSupportFlags() = 512 or 32768 // WhatsApp, Telegram
    }

    class AppSmsReceiver : AbsSmsBroadcastReceiver2() {
        override fun getFcSDK(context: Context) = sdk
    }

    companion object {
        /**
         * The Android components read this field. Using one before any session() throws
         * UninitializedPropertyAccessException.
         */
        lateinit var sdk: FcSDK
    }

    /**
     * configItems starts with a type 20 (0x14) item of length 4 holding the notification config,
     * which is all zeros unless given, so every notification flag starts off.
     */
    private fun session(config: FcBuiltInFeatures.() -> Unit, notifications: ByteArray = ByteArray(4)) =
        SdkSession(builtIn = FcBuiltInFeatures().apply(config), configItems = bytes(20, 4) + notifications)
            .connect().also { sdk = it.sdk }

    /**
     * Runs the tasks queued on the main looper, where broadcasts and call-state callbacks are
     * delivered.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The old notification layout: a name of 20 bytes (space padded), the text's length, the text. */
    private fun notification(name: String, text: String) =
        (if (name.isEmpty()) ByteArray(20) else name.padEnd(20).toByteArray()) + bytes(0, text.length) + text.toByteArray()

    @Test
    fun autoLanguageOnConnectAndLocaleChange() {
        // fr maps to 6 and zh-Hant maps to 2 (see AutoLanguageControlTest). The first payload byte
        // of (2,0x3A) carries the id, sent on connect and again after the locale-change broadcast.
        Locale.setDefault(Locale.FRANCE)
        val s = session({ autoSetLanguage = true })
        assertArrayEquals(bytes(6, 0, 0, 0), s.await(2, 0x3A))
        Locale.setDefault(Locale.TAIWAN)
        s.app.sendBroadcast(Intent(Intent.ACTION_LOCALE_CHANGED))
        idle()
        // The index argument selects the second (2,0x3A) payload, the one sent after the
        // broadcast.
        assertArrayEquals(bytes(2, 0, 0, 0), s.await(2, 0x3A, 1))
    }

    @Test
    fun mediaKeysAndSilentModeFromWatch() {
        val s = session({ mediaControl = true })
        val audio = s.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Volume starts at 3 so that the status 5 key, handled last, raises it to 4. Waiting for 4
        // therefore means all four pushes were handled. Statuses 0 and 3 each add their key code
        // twice to the dispatched list.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        // Status 7 is no media key: ignored.
        s.push(packet(7, 3, bytes(7)), packet(7, 3, bytes(0)), packet(7, 3, bytes(3)), packet(7, 3, bytes(5)))
        until { audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 4 }
        assertEquals(
            listOf(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT),
            shadowOf(audio).dispatchedMediaKeyEvents.map { it.keyCode })
        // The ringer starts in vibrate mode. (2,0x78) makes it silent, and
        // mediaControlExitSilentMode() restores vibrate rather than normal.
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        s.push(packet(2, 0x78))
        until { audio.ringerMode == AudioManager.RINGER_MODE_SILENT }
        s.connector.mediaControlExitSilentMode()
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
    }

    @Test
    fun musicInfoAndStateFromMediaSession() {
        val s = session({ musicControl = true })
        val controller = MediaController(s.app, MediaSession(s.app, "player").sessionToken)
        shadowOf(controller).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "Band").putLong(MediaMetadata.METADATA_KEY_DURATION, 180000).build())
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 5000, 1.5f).build())
        // The controller is registered with MediaSessionManager before the listener connects.
        // onListenerConnected() then finds it and sends the info as (2,0x94) and the state as
        // (2,0x93).
        shadowOf(s.app.getSystemService(MediaSessionManager::class.java)).addController(controller)
        val listener = Robolectric.buildService(AppListener::class.java).create().get()
        listener.onListenerConnected()
        val info = hex("04 04 00 02 BF 20") + "SongBand".toByteArray()
        val state = hex("02 00 00 13 88 00 96")
        assertArrayEquals(info, s.await(2, 0x94))
        assertArrayEquals(state, s.await(2, 0x93))
        // The watch asks for the state (1) and the info (2); 3 is no request.
        s.push(packet(2, 0x92, bytes(3)), packet(2, 0x92, bytes(1)), packet(2, 0x92, bytes(2)))
        assertArrayEquals(state, s.await(2, 0x93, 1))
        assertArrayEquals(info, s.await(2, 0x94, 1))
        assertEquals(2, s.sent(2, 0x93).size)
    }

    @Test
    fun telephonyIncomingCallHangUpAndSms() {
        val s = session({ telephonyControl = true })
        val phone = shadowOf(s.app.getSystemService(TelephonyManager::class.java))
        // Without READ_PHONE_STATE nothing listens.
        s.connector.telephonyControlPhoneStatePermission()
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+111")
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null)
        shadowOf(s.app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        s.connector.telephonyControlPhoneStatePermission()
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+4912345")
        idle()
        assertArrayEquals(notification("+4912345", "+4912345"), s.await(4, 1))
        // The watch hangs up: the call ends as rejected.
        s.push(packet(4, 0x20))
        Thread.sleep(300)
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null)
        idle()
        assertArrayEquals(notification("+4912345", "+4912345"), s.await(4, 3))
        // Hang-up with a text: the text goes to the caller and the watch hears it went out.
        s.push(packet(2, 0x95, bytes(5) + "hello".toByteArray()))
        assertArrayEquals(bytes(0), s.await(2, 0x96))
        val sms = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams
        assertEquals("+4912345" to "hello", sms.destinationAddress to sms.text)
        // Only the ringing after the grant produced a (4,1) packet.
        assertEquals(1, s.sent(4, 1).size)
    }

    @Test
    fun notificationServiceForwardsPerConfigAndAppFlags() {
        // notificationConfig enables Telegram (15) and Facebook (4) but not WhatsApp (9).
        val s = session({}, bytes(0, 0, 0x80, 0x10))
        val service = Robolectric.buildService(AppListener::class.java).create().get()
        fun post(pkg: String, title: String, text: String) {
            val n = android.app.Notification.Builder(s.app, "c").setContentTitle(title).setContentText(text)
                .setCategory(android.app.Notification.CATEGORY_MESSAGE).build()
            service.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 1000L))
        }
        post("com.whatsapp", "Bob", "off in config")
        post("com.facebook.katana", "Bob", "not in app flags")
        post("org.telegram.messenger", "Ann", "hi")
        // The name field is 20 zero bytes, and the text is the title and the text joined by ": ".
        assertArrayEquals(notification("", "Ann: hi"), s.await(4, 0x12))
        Thread.sleep(300)
        // After the pause only one command-4 packet exists, so the other two notifications were
        // dropped, not just delayed.
        assertEquals(1, s.transport.packets.count { it.cmdId == 4 })
    }

    @Test
    fun smsReceiverForwardsWhenSmsEnabled() {
        val s = session({})
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(hex("00 04 07 91 94 21 43 F5 00 00 52 21 51 61 00 00 00 05 E8 32 9B FD 06")))
            .putExtra("format", "3gpp")
        // SMS (flag 1) off: nothing is sent.
        AppSmsReceiver().onReceive(s.app, intent)
        // The first onReceive ran while the SMS flag was off. Only the second call, after this
        // write completes, forwards the message as (4,4), and the count checks that the first sent
        // nothing.
        s.connector.configFeature().setNotificationConfig(
            FcNotificationConfig.Builder().setFlagEnabled(FcNotificationConfig.Flag.SMS, true).create()).blockingAwait()
        AppSmsReceiver().onReceive(s.app, intent)
        assertArrayEquals(notification("+4912345", "hello"), s.await(4, 4))
        assertEquals(1, s.sent(4, 4).size)
    }

    @Test
    fun notificationListenerServiceUtilChecks() {
        val app = RuntimeEnvironment.getApplication()
        val cls = AppListener::class.java
        val component = ComponentName(app, cls)
        // isEnabled reads the "enabled_notification_listeners" secure setting, which is empty at
        // first. Once it holds the flattened component name, the check passes for this package and
        // fails for another one.
        assertFalse(Nls.isEnabled(app))
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", component.flattenToString())
        assertTrue(Nls.isEnabled(app) && !Nls.isEnabled(app, "com.other"))
        Nls.toSettings(app)
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // isRunning is false until ActivityManager lists the service in the app's own process with
        // a client.
        assertFalse(Nls.isRunning(app, cls))
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(ActivityManager.RunningServiceInfo()
            .apply { service = component; process = app.packageName; clientCount = 1 }))
        assertTrue(Nls.isRunning(app, cls))
        // After toggleRunning the component's state reads as explicitly enabled.
        Nls.toggleRunning(app, cls)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(component))
        Nls.requestRebind(app, cls)
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount())
    }
}
