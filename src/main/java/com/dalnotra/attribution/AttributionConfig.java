/*
 * Holds the attribution settings as an immutable object. A Builder collects each value through
 * chained setters, and build copies them into final fields, so later setter calls do not change a
 * config already built. Unset strings and listeners stay null and unset flags stay false.
 * ApiManager puts the app id, user id and channel into every request body, and hands the privacy
 * listener to DeviceUtil before any device id is read.
 */
package com.dalnotra.attribution;

import com.dalnotra.attribution.listener.AttributionListener;

/**
 * 归因 SDK 配置
 */
public class AttributionConfig {
    /**
     * Answers whether the user has accepted the privacy policy; device ids are read only then.
     */
    public interface PrivacyPolicyListener {
        /**
         * When a listener is set, DeviceUtil asks this once per id it reads, three times per
         * attrbutionChannel call, so consent given during a run counts from the next request.
         */
        boolean isPrivacyAccepted();
    }

    /**
     * Sent as app_id in every attribution request body; a null leaves the key out, as JsonParams
     * drops null values.
     */
    private final String appId;
    private final String channel;
    private final String userId;
    private final String certPath;
    private final boolean useHuaweiAttribute;
    private final boolean log;
    /**
     * May stay null; HwAdCallUtil then skips its callbacks.
     */
    private final AttributionListener attributionListener;
    private final PrivacyPolicyListener privacyPolicyListener;

    private AttributionConfig(Builder builder) {
        appId = builder.appId;
        channel = builder.channel;
        userId = builder.userId;
        certPath = builder.certPath;
        useHuaweiAttribute = builder.useHuaweiAttribute;
        log = builder.log;
        attributionListener = builder.attributionListener;
        privacyPolicyListener = builder.privacyPolicyListener;
    }

    public String getAppId() {
        return appId;
    }

    public String getChannel() {
        return channel;
    }

    public String getUserId() {
        return userId;
    }

    public String getCertPath() {
        return certPath;
    }

    public boolean isUseHuaweiAttribute() {
        return useHuaweiAttribute;
    }

    public boolean isLog() {
        return log;
    }

    /**
     * No builder option makes a debug config, so the SDK uses the production host.
     */
    public boolean isDebug() {
        return false;
    }

    public AttributionListener getAttributionListener() {
        return attributionListener;
    }

    public PrivacyPolicyListener getPrivacyPolicyListener() {
        return privacyPolicyListener;
    }

    /**
     * Every setter returns this same Builder for chaining. build may be called again, giving a
     * separate config with the values held at that moment.
     */
    public static class Builder {
        private String appId;
        private String channel;
        private String userId;
        private String certPath;
        private boolean useHuaweiAttribute;
        private boolean log;
        private AttributionListener attributionListener;
        private PrivacyPolicyListener privacyPolicyListener;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setCertPath(String certPath) {
            this.certPath = certPath;
            return this;
        }

        public Builder setUseHuaweiAttribute(boolean useHuaweiAttribute) {
            this.useHuaweiAttribute = useHuaweiAttribute;
            return this;
        }

        public Builder setLog(boolean log) {
            this.log = log;
            return this;
        }

        public Builder setAttributionListener(AttributionListener attributionListener) {
            this.attributionListener = attributionListener;
            return this;
        }

        public Builder setPrivacyPolicyListener(PrivacyPolicyListener privacyPolicyListener) {
            this.privacyPolicyListener = privacyPolicyListener;
            return this;
        }

        public AttributionConfig build() {
            return new AttributionConfig(this);
        }
    }
}
