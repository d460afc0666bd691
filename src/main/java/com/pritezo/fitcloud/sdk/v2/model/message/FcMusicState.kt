/*
 * Lists the three music playback states as an IntDef, so lint flags any other int used as
 * FcMusicState.
 */
package com.pritezo.fitcloud.sdk.v2.model.message

import androidx.annotation.IntDef

/**
 * 音乐播放状态
 */
@Retention(AnnotationRetention.BINARY)
@IntDef(
    FcMusicState.STOP,
    FcMusicState.PLAYING,
    FcMusicState.PAUSE
)
annotation class FcMusicState {
    companion object {
        const val STOP = 0
        const val PLAYING = 1
        const val PAUSE = 2
    }
}
