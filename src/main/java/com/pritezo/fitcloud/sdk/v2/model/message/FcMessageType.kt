/*
 * Defines the integer codes for the kinds of message an FcMessageInfo can carry, and marks them as
 * an Android IntDef so lint flags any other int passed where FcMessageType is expected. Public
 * codes run from 0x01 to 0x52. Private codes start at 10001, above the 10000 limit that
 * FcMessageInfo.isPublicMessage tests, so a new private code must be 10000 or more to be treated
 * as private.
 */
package com.pritezo.fitcloud.sdk.v2.model.message

import androidx.annotation.IntDef

/**
 * BINARY retention keeps the annotation in class files for lint, but not for runtime reflection,
 * which these checks don't need. The IntDef list has to name every constant: a constant left out
 * of it is flagged by lint wherever it is passed as an FcMessageType.
 */
@Retention(AnnotationRetention.BINARY)
@IntDef(
    FcMessageType.FIND_PHONE,
    FcMessageType.STOP_FIND_PHONE,
    FcMessageType.TELEPHONY_HANG_UP,
    FcMessageType.TELEPHONY_HANG_UP_SMS,
    FcMessageType.CAMERA_TAKE_PHOTO,
    FcMessageType.CAMERA_WAKE_UP,
    FcMessageType.CAMERA_EXIT,
    FcMessageType.MEDIA_PLAY_PAUSE,
    FcMessageType.MEDIA_NEXT,
    FcMessageType.MEDIA_PREVIOUS,
    FcMessageType.MEDIA_VOLUME_UP,
    FcMessageType.MEDIA_VOLUME_DOWN,
    FcMessageType.MEDIA_SILENT_MODE,
    FcMessageType.CONFIG_CHANGED,
    FcMessageType.ALARM_CHANGED,
    FcMessageType.SCHEDULE_CHANGED,
    FcMessageType.MUSIC_STATE,
    FcMessageType.MUSIC_INFO,
    FcMessageType.SOS,
    FcMessageType.ALI_AGENT_WAKE_UP,
    FcMessageType.REQUEST_PHOTOVOLTAIC_STATION,
    FcMessageType.REQUEST_CRICKET_MATCH,
    FcMessageType.AUDIO_DEVICE_ADDRESS,
    FcMessageType.PERIPHERAL_REQUEST,
    FcMessageType.SPORT_REAL_TIME_STATUS,
    FcMessageType.SPORT_REAL_TIME_DATA,
    FcMessageType.REQUEST_GPS_LOCATION_INFO
)
annotation class FcMessageType {
    /**
     * Each group of public codes starts at a multiple of ten plus one in decimal: 0x01=1, 0x0B=11,
     * 0x15=21, 0x1F=31, 0x29=41, 0x33=51, 0x3D=61, 0x47=71, 0x51=81. Related codes count up from
     * that start, for example camera uses 21, 22 and 23.
     */
    companion object {
        /**
         * 查找手机
         */
        const val FIND_PHONE = 0x01

        /**
         * 停止查找手机
         */
        const val STOP_FIND_PHONE = 0x02

        /**
         * 挂断电话
         */
        const val TELEPHONY_HANG_UP = 0x0B

        /**
         * 挂断电话并发送短信
         */
        const val TELEPHONY_HANG_UP_SMS = 0x0C

        /**
         * 拍照
         */
        const val CAMERA_TAKE_PHOTO = 0x15

        /**
         * 唤醒相机
         */
        const val CAMERA_WAKE_UP = 0x16

        /**
         * 退出相机
         */
        const val CAMERA_EXIT = 0x17

        /**
         * 媒体：播放/暂停
         */
        const val MEDIA_PLAY_PAUSE = 0x1F

        /**
         * 媒体：下一首
         */
        const val MEDIA_NEXT = 0x20

        /**
         * 媒体：上一首
         */
        const val MEDIA_PREVIOUS = 0x21

        /**
         * 媒体：音量加
         */
        const val MEDIA_VOLUME_UP = 0x22

        /**
         * 媒体：音量减
         */
        const val MEDIA_VOLUME_DOWN = 0x23

        /**
         * 媒体：静音
         */
        const val MEDIA_SILENT_MODE = 0x24

        /**
         * 配置改变
         */
        const val CONFIG_CHANGED = 0x29

        /**
         * 闹钟改变
         */
        const val ALARM_CHANGED = 0x2A

        /**
         * 日程表改变
         */
        const val SCHEDULE_CHANGED = 0x2B

        /**
         * 音乐状态
         */
        const val MUSIC_STATE = 0x33

        /**
         * 音乐信息
         */
        const val MUSIC_INFO = 0x34

        /**
         * SOS
         */
        const val SOS = 0x3D

        /**
         * 唤醒阿里语音代理
         */
        const val ALI_AGENT_WAKE_UP = 0x47

        /**
         * 请求光伏电站信息
         */
        const val REQUEST_PHOTOVOLTAIC_STATION = 0x51

        /**
         * 请求板球比赛信息
         */
        const val REQUEST_CRICKET_MATCH = 0x52

        /**
         * (私有消息)音频设备地址
         */
        const val AUDIO_DEVICE_ADDRESS = 10001

        /**
         * (私有消息)外设请求
         */
        const val PERIPHERAL_REQUEST = 10002

        /**
         * (私有消息)实时运动状态
         */
        const val SPORT_REAL_TIME_STATUS = 10003

        /**
         * (私有消息)实时运动数据
         */
        const val SPORT_REAL_TIME_DATA = 10004

        /**
         * (私有消息)设备请求获取手机GPS位置信息
         */
        const val REQUEST_GPS_LOCATION_INFO = 10005

    }
}
