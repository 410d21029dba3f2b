/*
 * Stand-in for the Crashlytics core kit, which no registry serves: its settings are taken and
 * ignored, so crash reports go nowhere.
 */
package com.crashlytics.android.core;

public class CrashlyticsCore {

    public static class Builder {

        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
