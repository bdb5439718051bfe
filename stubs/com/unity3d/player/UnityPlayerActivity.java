/**
 * Stand-in for Unity's UnityPlayerActivity (not served by any registry here): a plain Activity
 * that the game's activity can extend; it starts no Unity player.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
