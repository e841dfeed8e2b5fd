// Stand-in for Google Cloud Messaging (not served here): only what the app calls.
// register hands back a new registration id; no push arrives through it: a broadcast
// of com.google.android.c2dm.intent.RECEIVE stands in for Google's push service.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		return "reg-" + UUID.randomUUID();
	}
}
