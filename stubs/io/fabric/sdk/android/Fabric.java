// Stand-in for Fabric's Fabric (crash-report and analytics SDK, not served by any registry):
// with(Context, Kit...) only notes the kits in the log; nothing is started or sent.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

    private static final String TAG = "Fabric";

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        Log.d(TAG, "with: " + (kits == null ? 0 : kits.length) + " kit(s), nothing is sent");
        return new Fabric();
    }
}
