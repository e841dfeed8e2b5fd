/*
 * Process-wide static state that activities and their background tasks read and write directly:
 * the backend address, the logged-in nurse's credentials and ids, the push registration id, the
 * shared cookie store and whether Home is in front. Also holds helpers for an OK-only alert,
 * removing one stored alert, and playing the notification sound.
 */
package com.melnono.tabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;

import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONException;

// State and helpers that every activity shares
public class Globals {

	// The backend's base address; the system property "tabs.url" points it elsewhere
	public static String URL = System.getProperty("tabs.url", "http://127.0.0.1:8080");

	/**
	 * An empty string means not set; Login fills these only after a successful login.
	 */
	public static String login_name = "";
	public static String login_pass = "";
	public static String login_id = "";
	public static String token = "";
	public static String nurse_id = "";
	public static String gcs_id = "";
	/**
	 * Null until the first request; Login passes it to each new client and stores the client's
	 * store back, so session cookies carry over.
	 */
	public static CookieStore cookies;
	/**
	 * GcmBroadcastReceiver reads this to choose between starting Home and posting a notification.
	 */
	public static boolean homeActive = false;

	public static void showAlert(Context context, String message, String title) {
		showAlert(context, message, title, false);
	}

	// closeActivity: OK also finishes the activity that shows the alert
	public static void showAlert(final Context context, String message, String title, final boolean closeActivity) {
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// With closeActivity set, context must be an Activity, or the cast throws when
					// OK is pressed.
					if (closeActivity)
						((Activity) context).finish();
				}
			})
			.show();
	}

	// Removes the alert at position from those that Home lists
	public static void removePush(Context context, int position) {
		SharedPreferences sprefs = context.getSharedPreferences("alerts", Context.MODE_PRIVATE);
		try {
			// Position counts from the oldest stored alert, because the receiver appends; the
			// whole array is read, changed and written back.
			JSONArray alerts = new JSONArray(sprefs.getString("alerts", "[]"));
			alerts.remove(position);
			sprefs.edit().putString("alerts", alerts.toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void playNotifSound(Context context) {
		Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		// getRingtone can return null, for example when no notification sound is available.
		if (ringtone != null)
			ringtone.play();
	}
}
