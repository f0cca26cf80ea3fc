/*
 * Immutable downloader settings produced by its Builder. build copies the builder's four fields
 * into final fields, so changing the builder afterwards does not affect a config already built.
 * The fields are package-private, for reading within the downloader's package.
 */
package com.tencent.tkd.downloader;

/**
 * A downloader's settings.
 */
public final class TkdDownloaderConfig {
    final int maxDownloadCountSameTime;
    final boolean singleSlice;
    final boolean autoResumeByWiFi;
    final long limitedSpeed;

    private TkdDownloaderConfig(Builder builder) {
        maxDownloadCountSameTime = builder.maxDownloadCountSameTime;
        singleSlice = builder.singleSlice;
        autoResumeByWiFi = builder.autoResumeByWiFi;
        limitedSpeed = builder.limitedSpeed;
    }

    public static final class Builder {
        /**
         * Two tasks at once unless the setter is called; the other settings default to false, and
         * 0 means no speed limit.
         */
        private int maxDownloadCountSameTime = 2;
        private boolean singleSlice;
        private boolean autoResumeByWiFi;
        private long limitedSpeed;

        /** How many tasks run at once; the others wait their turn. */
        public Builder maxDownloadCountSameTime(int count) {
            // Stored as given; this builder does no range check.
            maxDownloadCountSameTime = count;
            return this;
        }

        /** Fetch every file in one piece, without slices. */
        public Builder isSingleSlice(boolean singleSlice) {
            this.singleSlice = singleSlice;
            return this;
        }

        /** Resume the tasks not paused by hand when the device is on Wi-Fi. */
        public Builder isAutoResumeByWiFi(boolean autoResume) {
            autoResumeByWiFi = autoResume;
            return this;
        }

        /** Bytes per second for each task; 0 or less means no limit. */
        public Builder limitedSpeed(long bytesPerSecond) {
            // For example, 102400 caps each task at 100 KiB per second.
            limitedSpeed = bytesPerSecond;
            return this;
        }

        public TkdDownloaderConfig build() {
            return new TkdDownloaderConfig(this);
        }
    }
}
