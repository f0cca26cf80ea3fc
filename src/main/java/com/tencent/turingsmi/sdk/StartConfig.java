/*
 * Holds the options for one gesture-sampling run in a fluent builder that callers fill in and pass
 * on as is. StartConfig itself is never instantiated and only hands out builders through build().
 * Every setter returns the same builder so calls chain. TuringSMIImpl.start reads the getters back
 * and copies unique id, scenes, data usage and gesture type into an upload config when it uploads
 * a sample.
 */
package com.tencent.turingsmi.sdk;

import android.app.Activity;
import android.view.View;

public class StartConfig {
    /**
     * Private so that no StartConfig object exists; the Builder is what carries the configuration.
     */
    private StartConfig() {
    }

    /**
     * Returns a fresh builder on each call, so settings from one run never carry over to another.
     */
    public static StartConfig.Builder build() {
        return new StartConfig.Builder();
    }

    public static class Builder {
        private DataUsageType mDataUsageType;
        private GestureType mGestureType;
        private long mMaxDuration;
        private boolean isNeedPstn;
        private IClientProvider mClientProvider;
        /**
         * Passed unchanged into UploadConfig when start uploads a sample, and used by uploadLocal
         * to pick stored samples.
         */
        private int mScenes;
        private String mUniqueId;
        private View mMonitorView;
        private Activity mMonitorActivity;
        private ITuringTouchWrapper mMonitorTouchWrapper;

        /**
         * Defaults apply unless overridden: training data usage, single gesture, duration 10000
         * and PSTN needed. Scenes stays 0, and the provider, id, view, activity and touch wrapper
         * stay null until set.
         */
        private Builder() {
            this.mDataUsageType = DataUsageType.DATA_USAGE_TYPE_TRAIN;
            this.mGestureType = GestureType.GESTURETYPE_SINGLE;
            this.mMaxDuration = 10000L;
            this.isNeedPstn = true;
        }

        public Builder setClientProvider(IClientProvider provider) {
            this.mClientProvider = provider;
            return this;
        }

        public IClientProvider getClientProvider() {
            return this.mClientProvider;
        }

        public Builder setScenes(int scenes) {
            this.mScenes = scenes;
            return this;
        }

        public int getScenes() {
            return this.mScenes;
        }

        public Builder setDataUsageType(DataUsageType type) {
            this.mDataUsageType = type;
            return this;
        }

        public DataUsageType getDataUsageType() {
            return this.mDataUsageType;
        }

        public Builder setGestureType(GestureType type) {
            this.mGestureType = type;
            return this;
        }

        public GestureType getGestureType() {
            return this.mGestureType;
        }

        public Builder setUniqueId(String id) {
            this.mUniqueId = id;
            return this;
        }

        public String getUniqueId() {
            return this.mUniqueId;
        }

        /**
         * Non-positive values are ignored, so setMaxDuration(0) or setMaxDuration(-5) keeps the
         * previous value (10000 by default), and the stored duration stays above zero.
         */
        public Builder setMaxDuration(long dur) {
            if(dur > 0L) {
                this.mMaxDuration = dur;
            }

            return this;
        }

        public long getMaxDuration() {
            return this.mMaxDuration;
        }

        public Builder setNeedPstn(boolean needPstn) {
            this.isNeedPstn = needPstn;
            return this;
        }

        public boolean isNeedPstn() {
            return this.isNeedPstn;
        }

        public Builder setMonitorView(View monitorView) {
            this.mMonitorView = monitorView;
            return this;
        }

        public View getMonitorView() {
            return this.mMonitorView;
        }

        public Builder setMonitorActivity(Activity monitorActivity) {
            this.mMonitorActivity = monitorActivity;
            return this;
        }

        public Activity getMonitorActivity() {
            return this.mMonitorActivity;
        }

        public Builder setMonitorTouchWrapper(ITuringTouchWrapper wrapper) {
            this.mMonitorTouchWrapper = wrapper;
            return this;
        }

        public ITuringTouchWrapper getMonitorTouchWrapper() {
            return this.mMonitorTouchWrapper;
        }
    }
}
