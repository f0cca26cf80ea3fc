/*
 * Carries no options: both classes have private constructors and Builder has no fields, so build
 * only yields an empty builder.
 */
package com.tencent.turingsmi.sdk;

/**
 * Like StartConfig, stop receives the Builder.
 */
public class StopConfig {
    private StopConfig() {
    }

    public static StopConfig.Builder build() {
        return new StopConfig.Builder();
    }

    public static class Builder {
        private Builder() {
        }
    }
}
