// Stand-in for GeckoView's session settings: it keeps what the builder was given.
package org.mozilla.geckoview;

public class GeckoSessionSettings {
    public static final int USER_AGENT_MODE_MOBILE = 0;
    public static final int USER_AGENT_MODE_DESKTOP = 1;

    public boolean usePrivateMode;
    public int userAgentMode;
    public String userAgentOverride;
    public boolean suspendMediaWhenInactive;

    public static class Builder {
        private final GeckoSessionSettings settings = new GeckoSessionSettings();

        public Builder usePrivateMode(boolean flag) {
            settings.usePrivateMode = flag;
            return this;
        }

        public Builder userAgentMode(int mode) {
            settings.userAgentMode = mode;
            return this;
        }

        public Builder userAgentOverride(String userAgent) {
            settings.userAgentOverride = userAgent;
            return this;
        }

        public Builder suspendMediaWhenInactive(boolean flag) {
            settings.suspendMediaWhenInactive = flag;
            return this;
        }

        /**
         * Returns the builder's own object, so setters called afterwards still change it;
         * GeckoView's build makes a copy.
         */
        public GeckoSessionSettings build() {
            return settings;
        }
    }
}
