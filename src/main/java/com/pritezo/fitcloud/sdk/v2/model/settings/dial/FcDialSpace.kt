/*
 * Describes the dial installed on the device as an immutable data class holding its type byte,
 * layout counts, version, components and storage size. Only the type byte affects behaviour:
 * isPushable rejects DIAL_TYPE_NONE, and the companion constants give the known type bytes, from
 * normal dials to custom background styles.
 */
package com.pritezo.fitcloud.sdk.v2.model.settings.dial

/**
 * 表盘信息
 */
data class FcDialSpace(
    /**
     * 表盘类型
     * @see FcDialSpace.DIAL_TYPE_NONE
     * @see FcDialSpace.DIAL_TYPE_NORMAL
     * @see FcDialSpace.DIAL_TYPE_CUSTOM_STYLE_WHITE
     * @see FcDialSpace.DIAL_TYPE_CUSTOM_STYLE_BLACK
     * @see FcDialSpace.DIAL_TYPE_CUSTOM_STYLE_YELLOW
     * @see FcDialSpace.DIAL_TYPE_CUSTOM_STYLE_GREEN
     * @see FcDialSpace.DIAL_TYPE_CUSTOM_STYLE_GRAY
     */
    val dialType: Byte,
    /**
     * 表盘分区数量
     */
    val dialNum: Int,
    /**
     * 表盘版本号
     */
    val binVersion: Int,
    /**
     * 表盘组件列表
     */
    val components: List<FcDialComponent>?,
    /**
     * 二进制文件标志
     */
    val binFlag: Byte,
    /**
     * 表盘空间
     */
    val spaceSize: Int,
) {

    /**
     * 是否可推送,如果没有表盘则不允许推送
     */
    fun isPushable(): Boolean {
        // Any other byte counts as pushable, including one that matches none of the listed
        // constants.
        return dialType != DIAL_TYPE_NONE
    }

    /**
     * The custom style codes run consecutively from 0x20 to 0x24, one per background colour.
     */
    companion object {
        /**
         * 无表盘
         */
        const val DIAL_TYPE_NONE: Byte = 0x00

        /**
         * 普通表盘
         */
        const val DIAL_TYPE_NORMAL: Byte = 0x10

        /**
         * 用户自定义风格-白底
         */
        const val DIAL_TYPE_CUSTOM_STYLE_WHITE: Byte = 0x20

        /**
         * 用户自定义风格-黑底
         */
        const val DIAL_TYPE_CUSTOM_STYLE_BLACK: Byte = 0x21

        /**
         * 用户自定义风格-黄底
         */
        const val DIAL_TYPE_CUSTOM_STYLE_YELLOW: Byte = 0x22

        /**
         * 用户自定义风格-绿色底
         */
        const val DIAL_TYPE_CUSTOM_STYLE_GREEN: Byte = 0x23

        /**
         * 用户自定义风格-灰色底
         */
        const val DIAL_TYPE_CUSTOM_STYLE_GRAY: Byte = 0x24
    }
}
