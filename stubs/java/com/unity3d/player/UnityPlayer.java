// Stand-in for the Unity engine's player: a message to a game object's script is printed and logged.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String obj, String method, String msg) {
        String line = "UnitySendMessage " + obj + " " + method + " " + msg;
        System.out.println(line);
        Log.i("Unity", line);
    }
}
