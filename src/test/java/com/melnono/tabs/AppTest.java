package com.melnono.tabs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melnono.tabs.server.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// What every job test needs: the backend on a free port, AsyncTasks run at once, and the app's moves followed
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String EMAIL = "nurse@tabs.test", PASSWORD = "secret1";
	// ids of the backend's seed data
	static final String NURSE_ID = "1001", OPEN_REQUEST = "1020", OTHER_REQUEST = "1021";

	Backend backend;

	@Before
	public void startBackend() throws Exception {
		// Port 0 lets the backend take a free port; url() reports the address it got.
		backend = Backend.start(0);
		Globals.URL = backend.url();
		// Globals are static and outlive a test, so each test starts from empty values.
		Globals.login_name = Globals.login_pass = Globals.login_id = Globals.token = Globals.nurse_id = Globals.gcs_id = "";
		Globals.cookies = null;
		Globals.homeActive = false;
		// AsyncTasks run on the calling thread; their onPostExecute still waits for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	static void idle() {
		// Runs everything queued on the main looper: dialogs, task results and broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String alert() {
		// null when no dialog has been shown yet.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	// The intent that the app started last, checked for its class
	static Intent started(Class<?> cls) {
		// getNextStartedActivity takes the intent off the queue, so each start can be checked
		// once. With none started, getComponent throws.
		Intent intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	// Opens the activity that the app started next, as Android would
	static <T extends Activity> ActivityController<T> open(Class<T> cls) {
		// Built from the started intent, so its extras arrive as they would in the app.
		return Robolectric.buildActivity(cls, started(cls)).setup();
	}

	static <T extends Activity> T next(Class<T> cls) {
		return open(cls).get();
	}

	// Logs the seed nurse in through Login and opens the Home it starts
	static ActivityController<Home> logIn() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.email, EMAIL);
		type(login, R.id.password, PASSWORD);
		click(login, R.id.doLogin);
		// Login hands over to Home only after the reply has been handled.
		return open(Home.class);
	}

	static Home loggedInHome() {
		return logIn().get();
	}
}
