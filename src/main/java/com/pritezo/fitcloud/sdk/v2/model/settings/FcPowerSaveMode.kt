/*
 * Holds a power-save setting: an on/off switch with start and end values.
 */
package com.pritezo.fitcloud.sdk.v2.model.settings

data class FcPowerSaveMode(val isEnabled: Boolean, val start: Int, val end: Int)
