// Stand-in for Unity's player, the host engine that loads these plug-ins: no registry serves it.
// Whoever plays Unity's part sets currentActivity; each message to a GameObject is logged.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + ": " + message);
    }
}
