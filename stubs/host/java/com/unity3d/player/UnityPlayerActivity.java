// Stand-in for the Unity engine's player activity, which cannot be had here: a plain Activity
// under Unity's class name, so that engine detection sees a Unity game.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
