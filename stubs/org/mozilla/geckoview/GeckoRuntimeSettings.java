// Stand-in for GeckoView's runtime settings: it keeps what the builder was given.
package org.mozilla.geckoview;

public class GeckoRuntimeSettings {
    public boolean remoteDebuggingEnabled;
    public float displayDensityOverride;
    public boolean aboutConfigEnabled;

    public static class Builder {
        private final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();

        public Builder remoteDebuggingEnabled(boolean enabled) {
            settings.remoteDebuggingEnabled = enabled;
            return this;
        }

        public Builder displayDensityOverride(float density) {
            settings.displayDensityOverride = density;
            return this;
        }

        public Builder aboutConfigEnabled(boolean enabled) {
            settings.aboutConfigEnabled = enabled;
            return this;
        }

        /**
         * Returns the builder's own object, which later setters still change; GeckoView returns a
         * copy.
         */
        public GeckoRuntimeSettings build() {
            return settings;
        }
    }
}
