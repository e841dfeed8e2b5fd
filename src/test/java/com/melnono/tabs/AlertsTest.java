/*
 * Checks how pushed shift requests reach the nurse. push() sends the broadcast that
 * GcmBroadcastReceiver handles, and each test follows it either into a Home in front, which lists
 * the alert and opens its popup, or into a notification whose tap opens Home. Other tests tap
 * alerts to see their shift, accept one to book it, accept one that is already taken, and refuse
 * one, checking the list, the popup and the stored "alerts" array.
 */
package com.melnono.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class AlertsTest extends AppTest {

	// Google's push service delivering a shift request
	private static void push(String requestId) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// A numeric request_id, because the receiver reads it with getInt.
		intent.putExtra(Home.EXTRA_MESSAGE, "{\"request_id\":" + requestId + "}");
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Idling delivers the broadcast before the test goes on.
		idle();
	}

	// Home in front: the receiver hands each push to it
	private static Home homeWithTwoAlerts() {
		ActivityController<Home> home = logIn();
		for (String id : new String[]{OPEN_REQUEST, OTHER_REQUEST}) {
			push(id);
			// The receiver starts Home with SINGLE_TOP, so its intent is handed to the existing
			// Home as a new intent, as Android does for the activity on top.
			home.newIntent(started(Home.class));
			idle();
		}
		return home.get();
	}

	private static ListView list(Home home) {
		return (ListView) home.findViewById(R.id.list_alerts);
	}

	private static String row(Home home, int position) {
		ListView list = list(home);
		// The row view is built from the adapter directly, so no layout pass is needed.
		TextView row = (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.hospital_name_my_shifts);
		return row.getText().toString();
	}

	private static void tapAlert(Home home, int position) {
		shadowOf(list(home)).performItemClick(position);
		idle();
	}

	@Test
	public void pushWhileHomeIsInFrontListsTheAlertAndOpensIt() {
		Home home = homeWithTwoAlerts();
		assertEquals(2, list(home).getCount());
		// Alerts are listed in arrival order, so the second push sits at position 1.
		assertEquals("Alert id: " + OTHER_REQUEST, row(home, 1));
		assertTrue(shown(home, R.id.alertPopup));
		assertEquals("Guy's Hospital", text(home, R.id.place));
		assertFalse(shown(home, R.id.no_notifications));
	}

	@Test
	public void pushWhileHomeIsAwayPostsANotificationThatOpensIt() {
		// With Home destroyed, both pushes become notifications.
		logIn().pause().stop().destroy();
		push(OPEN_REQUEST);
		push(OTHER_REQUEST);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Two distinct request ids give two notifications, because the id is the notification id.
		assertEquals(2, shadowOf(nm).getAllNotifications().size());
		Notification notification = shadowOf(nm).getNotification(Integer.parseInt(OPEN_REQUEST));
		// The intent saved in the PendingIntent is the Home intent carrying the first push, so the
		// opened Home lists both alerts and shows request 1020's hospital.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		ActivityController<Home> opened = Robolectric.buildActivity(Home.class, tap).setup();
		Home home = opened.get();
		assertEquals(2, list(home).getCount());
		assertTrue(shown(home, R.id.alertPopup));
		assertEquals("St Thomas' Hospital", text(home, R.id.place));
		// once closed, the alert does not open again when Home comes back
		click(home, R.id.closeAlertPopup);
		// Pausing and resuming with the same intent must not reopen the popup once it has been
		// closed.
		opened.pause().resume();
		idle();
		assertFalse(shown(home, R.id.alertPopup));
	}

	@Test
	public void tapOnAnAlertShowsItsShift() {
		Home home = homeWithTwoAlerts();
		tapAlert(home, 0);
		assertEquals("St Thomas' Hospital", text(home, R.id.place));
		assertEquals("2027-01-08", text(home, R.id.alert_date));
		assertEquals("SE1 7EH", text(home, R.id.hospital_postcode));
		assertEquals("Ward 5", text(home, R.id.ward));
		assertEquals("08:00 - 20:00", text(home, R.id.time));
		assertEquals("12:00", text(home, R.id.total_time));
		assertEquals("Sister Smith", text(home, R.id.reporting_to));
		assertEquals("Day: 12.50p/h\nSaturday/Night: 15.00p/h\nSunday/Bank Holiday: 18.75p/h", text(home, R.id.pay));
		assertFalse(shown(home, R.id.progressTop));
	}

	@Test
	public void acceptAnAlertBooksTheShift() {
		Home home = homeWithTwoAlerts();
		tapAlert(home, 1);
		click(home, R.id.acceptAlert);
		assertEquals(1, list(home).getCount());
		assertEquals("Alert id: " + OPEN_REQUEST, row(home, 0));
		assertFalse(shown(home, R.id.alertPopup));
		click(home, R.id.onShifts);
		// Booking adds one shift to the two that MyShifts lists for the seed nurse.
		assertEquals(3, ((ListView) next(MyShifts.class).findViewById(R.id.list_my_shift)).getCount());
	}

	@Test
	public void acceptAShiftAlreadyTakenDropsTheAlert() {
		Home home = homeWithTwoAlerts();
		tapAlert(home, 1);
		click(home, R.id.acceptAlert);
		// Pushing 1021 again puts it back at position 1; the backend refuses a second acceptance,
		// and the alert is still removed.
		push(OTHER_REQUEST);
		click(home, R.id.onAlerts);
		tapAlert(home, 1);
		click(home, R.id.acceptAlert);
		assertEquals("Sorry, shift is already accepted!", alert());
		assertEquals(1, list(home).getCount());
		assertEquals("Alert id: " + OPEN_REQUEST, row(home, 0));
	}

	@Test
	public void refuseAnAlertRemovesIt() throws Exception {
		Home home = homeWithTwoAlerts();
		tapAlert(home, 0);
		click(home, R.id.refuseAlert);
		assertFalse(shown(home, R.id.alertPopup));
		assertEquals(1, list(home).getCount());
		assertEquals("Alert id: " + OTHER_REQUEST, row(home, 0));
		// The stored array must reflect the removal too, not just the list on screen.
		JSONArray kept = new JSONArray(home.getSharedPreferences("alerts", 0).getString("alerts", ""));
		assertEquals(1, kept.length());
		assertEquals(OTHER_REQUEST, kept.getJSONObject(0).getString("request_id"));
	}
}
