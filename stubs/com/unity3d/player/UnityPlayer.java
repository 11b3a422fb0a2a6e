// Stand-in for the Unity engine's UnityPlayer, which the game supplies at run time: only the two
// members this library uses. It prints each message so that a run shows what the game receives.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
  public static Activity currentActivity;

  public static void UnitySendMessage(String gameObject, String methodName, String message) {
    System.out.println("UnitySendMessage " + gameObject + " " + methodName + " " + message);
  }
}
