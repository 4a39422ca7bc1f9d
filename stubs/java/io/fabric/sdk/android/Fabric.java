// Stand-in for Fabric (not served here): with() starts no kit and reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * Starts no kits.
     */
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
