package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the Play services advertising id client, an ad service that is not rebuilt here.
 * The id is a random UUID made on the first call and the same on every later one.
 */
public class AdvertisingIdClient {
	private static Info info;

	/**
	 * Never throws; Play services rejects main-thread calls.
	 */
	public static synchronized Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		if (info == null) {
			info = new Info(UUID.randomUUID().toString());
		}
		return info;
	}

	public static final class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
