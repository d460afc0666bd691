/*
 * Supplies DFU settings as a function object: automatic activation and low-battery checks are on,
 * while IC, section size, version and breakpoint-resume checks are off.
 */
package com.pritezo.fitcloud.sdk.v2.dfu

import com.realsil.sdk.dfu.model.DfuConfig

internal object DefaultDfuConfig : () -> DfuConfig {
    override fun invoke(): DfuConfig {
        // Each call builds a new DfuConfig, so callers can change their copy without affecting
        // later ones.
        val dfuConfig = DfuConfig()

        dfuConfig.channelType = 0

        dfuConfig.isAutomaticActiveEnabled = true // 升级后自动重启进入app
        dfuConfig.isBatteryCheckEnabled = true //是否开启低电量检测
        dfuConfig.isIcCheckEnabled = false
        dfuConfig.logLevel = 1
        dfuConfig.isSectionSizeCheckEnabled = false
        dfuConfig.isVersionCheckEnabled = false
        dfuConfig.isBreakpointResumeEnabled = false

        dfuConfig.addErrorAction(1)
        dfuConfig.addErrorAction(2)

        return dfuConfig
    }
}
