// Stand-in for Realtek's DFU library (not served by any registry): the settings of one OTA run,
// with only the members this SDK calls.
package com.realsil.sdk.dfu.model;

public class DfuConfig {
    private int channelType;
    private boolean automaticActiveEnabled;
    private boolean batteryCheckEnabled;
    private boolean icCheckEnabled = true;
    private int logLevel;
    private boolean sectionSizeCheckEnabled = true;
    private boolean versionCheckEnabled = true;
    private boolean breakpointResumeEnabled = true;
    private int errorAction;
    private String address;
    private String filePath;
    private int otaWorkMode;

    public int getChannelType() { return channelType; }
    public void setChannelType(int channelType) { this.channelType = channelType; }

    public boolean isAutomaticActiveEnabled() { return automaticActiveEnabled; }
    public void setAutomaticActiveEnabled(boolean enabled) { this.automaticActiveEnabled = enabled; }

    public boolean isBatteryCheckEnabled() { return batteryCheckEnabled; }
    public void setBatteryCheckEnabled(boolean enabled) { this.batteryCheckEnabled = enabled; }

    public boolean isIcCheckEnabled() { return icCheckEnabled; }
    public void setIcCheckEnabled(boolean enabled) { this.icCheckEnabled = enabled; }

    public int getLogLevel() { return logLevel; }
    public void setLogLevel(int logLevel) { this.logLevel = logLevel; }

    public boolean isSectionSizeCheckEnabled() { return sectionSizeCheckEnabled; }
    public void setSectionSizeCheckEnabled(boolean enabled) { this.sectionSizeCheckEnabled = enabled; }

    public boolean isVersionCheckEnabled() { return versionCheckEnabled; }
    public void setVersionCheckEnabled(boolean enabled) { this.versionCheckEnabled = enabled; }

    public boolean isBreakpointResumeEnabled() { return breakpointResumeEnabled; }
    public void setBreakpointResumeEnabled(boolean enabled) { this.breakpointResumeEnabled = enabled; }

    /** ORs action into the error-action mask (1: disconnect, 2: refresh the device). */
    public void addErrorAction(int action) { this.errorAction |= action; }
    public int getErrorAction() { return errorAction; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }

    /** DfuConstants.OTA_MODE_NORMAL_FUNCTION or OTA_MODE_SILENT_FUNCTION. */
    public int getOtaWorkMode() { return otaWorkMode; }
    public void setOtaWorkMode(int otaWorkMode) { this.otaWorkMode = otaWorkMode; }
}
