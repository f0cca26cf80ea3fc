/*
 * An immutable pair of sample caps set in the constructor. Neither value is checked, so zero or
 * negative caps pass through unchanged to whatever reads them.
 */
package com.tencent.turingsmi.sdk;

/**
 * The sample caps: per run of start, and per day.
 */
public class TuringSMIConfig {
    private final int maxSamplesLimitPerTime;
    private final int maxSamplesLimitDaily;

    public TuringSMIConfig(int maxSamplesLimitPerTime, int maxSamplesLimitDaily) {
        this.maxSamplesLimitPerTime = maxSamplesLimitPerTime;
        this.maxSamplesLimitDaily = maxSamplesLimitDaily;
    }

    public int getMaxSamplesLimitPerTime() {
        return maxSamplesLimitPerTime;
    }

    public int getMaxSamplesLimitDaily() {
        return maxSamplesLimitDaily;
    }
}
