/*
 * Declares lifecycle hooks for create, start, resume, restart, pause and stop, plus an
 * activity-result hook.
 */
package com.norlanex.unity;

import android.content.Intent;

public interface CustomUnityPlayerActivityListener {
	void onStart();
	void onStop();
	void onCreate();
	void onResume();
	void onRestart();
	void onPause();
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
