/*
 * Holds upload options only in a builder. build returns a fresh Builder whose setters chain and
 * whose getters read the values back, and no UploadConfig object is ever made. The defaults are
 * train usage and single gesture, the unique id and data request start null, scenes starts at 0
 * and the cache flag at false.
 */
package com.tencent.turingsmi.sdk;

import com.tencent.turing.ResponseBase;

/**
 * Like StartConfig, upload receives the Builder. With a data request the sample is sent at once;
 * without one, the samples stored for the scenes are sent.
 */
public class UploadConfig {
    private UploadConfig() {
    }

    public static UploadConfig.Builder build() {
        return new UploadConfig.Builder();
    }

    public static class Builder {
        private DataUsageType mDataUsageType = DataUsageType.DATA_USAGE_TYPE_TRAIN;
        private GestureType mGestureType = GestureType.GESTURETYPE_SINGLE;
        private String mUniqueId;
        private int mScenes;
        private ResponseBase mDataReq;
        private boolean isCache;

        private Builder() {
        }

        public Builder setUniqueId(String id) {
            this.mUniqueId = id;
            return this;
        }

        public String getUniqueId() {
            return this.mUniqueId;
        }

        public Builder setScenes(int scenes) {
            this.mScenes = scenes;
            return this;
        }

        public int getScenes() {
            return this.mScenes;
        }

        /**
         * Accepts null; passing null replaces the train default rather than restoring it.
         */
        public Builder setDataUsageType(DataUsageType type) {
            this.mDataUsageType = type;
            return this;
        }

        public DataUsageType getDataUsageType() {
            return this.mDataUsageType;
        }

        /**
         * Likewise, null replaces the single-gesture default.
         */
        public Builder setGestureType(GestureType type) {
            this.mGestureType = type;
            return this;
        }

        public GestureType getGestureType() {
            return this.mGestureType;
        }

        /**
         * A non-null request here selects the send-at-once path. Leaving it null makes upload fall
         * back to the samples stored for the scenes.
         */
        public Builder setDataReq(ResponseBase dataReq) {
            this.mDataReq = dataReq;
            return this;
        }

        public ResponseBase getDataReq() {
            return this.mDataReq;
        }

        /**
         * isIsCache reads this flag back; nothing in the builder links it to the other options.
         */
        public Builder setIsCache(boolean cache) {
            this.isCache = cache;
            return this;
        }

        public boolean isIsCache() {
            return this.isCache;
        }
    }
}
