// Stand-in for Fabric (not served here): with() keeps the kits and reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric(kits);
    }
}
