package jp.adstore.tracking.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the AdStore tracking SDK, an ad service that is not rebuilt here.
 * Each call is printed and kept, in order, as "track <package>" or "event <package> <tag>".
 */
public class AdStoreConnector {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	public static void track(Context context) {
		keep("track " + context.getPackageName());
	}

	public static void event(Context context, String eventTagId) {
		keep("event " + context.getPackageName() + " " + eventTagId);
	}

	private static void keep(String call) {
		System.out.println("AdStoreConnector " + call);
		calls.add(call);
	}
}
