// Stand-in for the Unity engine's player, which is not rebuilt here: it holds the activity that
// Unity runs in and prints (and keeps) each message that UnitySendMessage would hand the game.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as {gameObject, method, message}, oldest first. */
    public static final List<String[]> sent = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Unlike Unity, no C# method runs, so nothing in a game ever answers the message.
        System.out.println("UnitySendMessage -> " + gameObject + "." + method + "(" + message + ")");
        sent.add(new String[]{gameObject, method, message});
    }
}
