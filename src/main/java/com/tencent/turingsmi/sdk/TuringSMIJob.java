/*
 * Bundles the SMI config and the info provider that TuringSMIImpl is constructed with. Instances
 * come only from a builder whose build() rejects a missing config.
 */
package com.tencent.turingsmi.sdk;

public class TuringSMIJob {
	private Builder mBuilder;

	private TuringSMIJob(Builder builder) {
		this.mBuilder = builder;
	}

	public Builder getBuilder() {
		return mBuilder;
	}

	/**
	 * Both getters return null only when the builder is null, which build() never produces, since
	 * it always passes itself.
	 */
	public ITuringInfoProvider getTInfoProvider() {
		if (this.getBuilder() != null) {
			return this.getBuilder().mITuringInfoProvider;
		} else {
			return null;
		}
	}

	public TuringSMIConfig getTSConfig() {
		if (this.getBuilder() != null) {
			return this.getBuilder().mTsConfig;
		} else {
			return null;
		}
	}

	public static final class Builder {
		private TuringSMIConfig mTsConfig;
		private ITuringInfoProvider mITuringInfoProvider;

		public Builder() {
		}

		public Builder setTuringSMIConfig(TuringSMIConfig config) {
			mTsConfig = config;
			return this;
		}

		public Builder setITuringInfoProvider(ITuringInfoProvider provider) {
			mITuringInfoProvider = provider;
			return this;
		}

		public TuringSMIJob build() {
			// A null config throws IllegalArgumentException, while the info provider may stay
			// null.
			if (mTsConfig == null) {
				throw new java.lang.IllegalArgumentException("You're trying to build a TuringSMIJob with no TuringShieldConfigs, this is not allowed.");
			}
			return new TuringSMIJob(this);
		}
	}
}
