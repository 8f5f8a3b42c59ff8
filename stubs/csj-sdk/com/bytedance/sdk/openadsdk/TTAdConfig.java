// Stand-in for the ad SDK (an ad service that is not rebuilt here): only the members the app calls.
package com.bytedance.sdk.openadsdk;

public final class TTAdConfig {
    final String appId;

    private TTAdConfig(String appId) {
        this.appId = appId;
    }

    public static final class Builder {
        private String appId;

        public Builder appId(String id) {
            appId = id;
            return this;
        }

        /**
         * Ignored here, as are the switches below, whereas the SDK's config keeps each of these
         * values.
         */
        public Builder appName(String name) {
            return this;
        }

        public Builder useMediation(boolean use) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public Builder supportMultiProcess(boolean support) {
            return this;
        }

        public Builder allowShowNotify(boolean allow) {
            return this;
        }

        public Builder customController(TTCustomController controller) {
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig(appId);
        }
    }
}
