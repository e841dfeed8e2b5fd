/*
 * Takes a pushed shift request, appends its JSON to the "alerts" array in the "alerts"
 * preferences, then starts Home with the message at once when Globals.homeActive is set, or else
 * posts a notification whose tap starts Home the same way. A message that is not valid JSON is
 * only logged; one without an integer request_id is stored but gets no notification.
 */
package com.melnono.tabs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Receives the GCM push of a shift request and keeps it among the alerts that Home lists
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra or non-JSON text makes the JSONObject constructor throw, so nothing is
		// stored.
		String message = intent.getStringExtra(Home.EXTRA_MESSAGE);
		try {
			JSONObject alert = new JSONObject(message);
			SharedPreferences sprefs = context.getSharedPreferences("alerts", Context.MODE_PRIVATE);
			// The "[]" default lets the first push start an empty array; each push is appended, so
			// the stored order is the order of arrival.
			JSONArray alerts = new JSONArray(sprefs.getString("alerts", "[]"));
			alerts.put(alert);
			sprefs.edit().putString("alerts", alerts.toString()).commit();

			Intent home = new Intent(context, Home.class);
			home.putExtra("notification", message);
			// NEW_TASK is needed to start an activity from a receiver's context; SINGLE_TOP lets a
			// Home already on top take the intent as a new intent.
			home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if (Globals.homeActive) {
				context.startActivity(home);
			}
			else {
				// The request id is both the PendingIntent request code and the notification id,
				// so pushes 1020 and 1021 give two notifications, and a repeated id replaces its
				// own.
				int requestId = alert.getInt("request_id");
				Notification notification = new Notification.Builder(context)
						.setSmallIcon(android.R.drawable.stat_notify_chat)
						.setContentTitle("New shift alert")
						.setContentText("Alert id: " + requestId)
						.setAutoCancel(true)
						.setContentIntent(PendingIntent.getActivity(context, requestId, home, PendingIntent.FLAG_UPDATE_CURRENT))
						.build();
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.notify(requestId, notification);
			}
		} catch (JSONException e) {
			Log.d("JSONEX", e.toString());
		}
	}
}
