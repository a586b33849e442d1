/*
 * Stand-in for the Unity engine's UnityPlayerActivity (stubs/, see README): the engine is not part
 * of this project, so the activity that the plugin's BaseActivity extends is a plain Activity.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
