// Stand-in for Unity's com.unity3d.player.UnityPlayer: only the members the bridges use.
// Unity itself is not here; the runner in this package plays its part.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    /** The game's activity; the bridges read it by reflection. */
    public static Activity currentActivity;

    /** Every message sent to Unity, in order, as printed. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    /** Prints one line per message and keeps it, as Unity would queue it for the named GameObject. */
    public static void UnitySendMessage(String gameObject, String method, String payload) {
        // Records and prints only; Unity invokes the method.
        String line = "UnitySendMessage " + gameObject + "." + method + "(" + payload + ")";
        messages.add(line);
        System.out.println(line);
    }
}
