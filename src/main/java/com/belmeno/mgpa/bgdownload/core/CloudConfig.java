/*
 * An immutable pair read from the service's cloud config. getDefault and load both give a null
 * switch, so code reading getConfigSwitch has to handle null.
 */
package com.belmeno.mgpa.bgdownload.core;

import com.belmeno.mgpa.report.entity.EventReportConfig;

/**
 * The service's cloud config (cloud_ctrl_v2): its switch, with the download cores to use, and
 * which events are reported how.
 */
public class CloudConfig {
    private final ConfigSwitch configSwitch;
    private final EventReportConfig reportKey;

    public CloudConfig(ConfigSwitch configSwitch, EventReportConfig reportKey) {
        this.configSwitch = configSwitch;
        this.reportKey = reportKey;
    }

    /** No switch (the service stays closed) and the default event config. */
    public static CloudConfig getDefault() {
        return new CloudConfig(null, EventReportConfig.getDefault());
    }

    /** What the service holds until its first fetch: the default config. */
    public static CloudConfig load() {
        // Always returns a fresh default; nothing is read from storage here.
        return getDefault();
    }

    public ConfigSwitch getConfigSwitch() {
        return configSwitch;
    }

    public EventReportConfig getReportKey() {
        return reportKey;
    }
}
