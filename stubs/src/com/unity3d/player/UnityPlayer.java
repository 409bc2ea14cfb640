package com.unity3d.player;

/**
 * Stand-in for the Unity engine's message bridge. Each message that would reach a game object is printed to standard
 * output as "UnitySendMessage object.method: payload", so a run can read what Unity would receive.
 */
public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
	}
}
