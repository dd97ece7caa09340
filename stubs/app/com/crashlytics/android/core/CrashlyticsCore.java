// Stand-in for Crashlytics' CrashlyticsCore (not served by any Maven registry here); written for this app.
package com.crashlytics.android.core;

/**
 * Settings of the crash-report core. A disabled core makes the kit record nothing.
 */
public final class CrashlyticsCore {
    private final boolean disabled;

    private CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public static final class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
