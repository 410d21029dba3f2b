/*
 * Stand-in for Fabric's crash-reporting bootstrap, which no registry serves: it takes the kits and
 * does nothing with them, so crash reports go nowhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
