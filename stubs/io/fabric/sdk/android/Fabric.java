/**
 * Stand-in for Fabric (not served by any registry here): with() only keeps the kits it was
 * given; nothing is started or sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static final List<Kit> kits = new ArrayList<Kit>();

    private Fabric() {
    }

    public static synchronized void with(Context context, Kit... kits) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        if (kits != null) {
            Fabric.kits.addAll(Arrays.asList(kits));
        }
    }
}
