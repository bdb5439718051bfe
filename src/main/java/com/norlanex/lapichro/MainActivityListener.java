/*
 * Callbacks mirroring an activity's result and lifecycle events, for objects that need these
 * events forwarded to them.
 */
package com.norlanex.lapichro;

import android.content.Intent;

public interface MainActivityListener {
    public void onActivityResult(int request, int response, Intent data);

    public void onRestart();

    public void onStart();

    public void onResume();

    public void onPause();

    public void onStop();
}
