package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity. The engine is not part of this project; the activity only has
 * to be an Activity so that SpilUnityActivity runs its lifecycle.
 */
public class UnityPlayerActivity extends Activity {
}
