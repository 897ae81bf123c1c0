package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's player: Unity is the host engine and is not rebuilt here.
 * The host sets currentActivity; each UnitySendMessage is printed and kept, in order, as
 * {gameObject, method, message}.
 */
public class UnityPlayer {
	public static Activity currentActivity;
	public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

	/**
	 * Delivers nothing to any game object, unlike Unity.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
		messages.add(new String[]{gameObject, method, message});
	}
}
