// Stand-in for Unity's UnityPlayer: the engine is not rebuilt here. It only holds the activity that
// the game's C# side calls into, as the engine does, so the project's code can run without Unity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
    }

    /** Stops the player; the stand-in runs no engine, so it only lets go of its activity. */
    public void quit() {
        currentActivity = null;
    }
}
