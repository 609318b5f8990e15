/*
 * Immutable tracking settings built by chained Builder setters; an unset device id stays null and
 * logging stays off. ApiManager puts the device id into every record and logs each body when
 * logging is on.
 */
package com.lorvevia.track;

/**
 * 采集 SDK 配置
 */
public class TrackConfig {
    private final String deviceId;
    private final boolean logEnable;

    private TrackConfig(Builder builder) {
        this.deviceId = builder.deviceId;
        this.logEnable = builder.logEnable;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public boolean isLogEnable() {
        return logEnable;
    }

    public static class Builder {
        private String deviceId;
        private boolean logEnable;

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setLogEnable(boolean logEnable) {
            this.logEnable = logEnable;
            return this;
        }

        public TrackConfig build() {
            return new TrackConfig(this);
        }
    }
}
