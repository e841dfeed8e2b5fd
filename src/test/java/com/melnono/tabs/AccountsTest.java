/*
 * Runs the account flows end to end against the test backend through the real activities:
 * registering and its errors, requesting an SMS code, logging in and its failures, starting with
 * or without a saved login, and logging out. Each step drives views by id, follows the activity
 * the app started through next(), and checks the latest alert, the progress overlay, Globals and
 * the "login" preferences.
 */
package com.melnono.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class AccountsTest extends AppTest {

	/**
	 * Register is reached by following the intent that Login's register button starts.
	 */
	private Register openRegister() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		click(login, R.id.doRegister);
		return next(Register.class);
	}

	/**
	 * Insurance and phone numbers are fixed; the email and both password fields vary by case.
	 */
	private void fillRegister(Register register, String email, String password, String confirmation) {
		type(register, R.id.email, email);
		type(register, R.id.insurance_number, "AB123456C");
		type(register, R.id.phone_number, "07700900999");
		type(register, R.id.nurse_pass, password);
		type(register, R.id.nurse_pass_confirm, confirmation);
	}

	/**
	 * AsyncTasks run inline and click idles the main looper, so the login result has already been
	 * handled when this returns.
	 */
	private void logIn(Login login, String email, String password) {
		type(login, R.id.email, email);
		type(login, R.id.password, password);
		click(login, R.id.doLogin);
	}

	@Test
	public void startWithoutLoginOpensLogin() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		next(Login.class);
		// Home registers for pushes, but sends no login with empty credentials
		assertTrue(Globals.gcs_id.startsWith("reg-"));
		assertNull(alert());
		assertFalse(shown(home, R.id.progressTop));
		// a start with the registration already saved
		home = Robolectric.buildActivity(Home.class).setup().get();
		next(Login.class);
		assertNull(alert());
		assertFalse(shown(home, R.id.progressTop));
	}

	@Test
	public void registerThenLogInWithTheNewAccount() {
		Register register = openRegister();
		fillRegister(register, "new@tabs.test", "pass1", "pass1");
		click(register, R.id.doRegister);
		logIn(next(Login.class), "new@tabs.test", "pass1");
		// started() also asserts that the intent last started targets Home.
		assertTrue(started(Home.class).getBooleanExtra("from_login", false));
		assertFalse(Globals.nurse_id.isEmpty());
		// No log line may contain the password.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.msg, item.msg.contains("pass1"));
	}

	@Test
	public void registerShowsWhatIsWrong() {
		Register register = openRegister();
		click(register, R.id.doRegister);
		// The checks run in this order: empty fields, then mismatched passwords, then a backend
		// refusal for the seed nurse's email.
		assertEquals("Please fill up all fields!", alert());
		fillRegister(register, "new@tabs.test", "pass1", "pass2");
		click(register, R.id.doRegister);
		assertEquals("Please confirm your password", alert());
		fillRegister(register, EMAIL, "pass1", "pass1");
		click(register, R.id.doRegister);
		assertEquals("Error occurred!", alert());
	}

	@Test
	public void getSmsCode() {
		Register register = openRegister();
		click(register, R.id.get_code);
		assertEquals("Please fill up phone, email and insurance number fields!", alert());
		// Both password fields are left empty, because the code request needs only phone, email
		// and insurance number.
		fillRegister(register, "new@tabs.test", "", "");
		click(register, R.id.get_code);
		assertEquals("You will receive a SMS with the required code.", alert());
	}

	@Test
	public void logInOpensOneHomeWithTheLoginSaved() {
		Home home = loggedInHome();
		assertTrue(home.getIntent().getBooleanExtra("from_login", false));
		SharedPreferences saved = home.getSharedPreferences("login", 0);
		assertEquals(EMAIL, saved.getString("login_name", ""));
		assertEquals(NURSE_ID, saved.getString("nurse_id", ""));
		assertEquals(Globals.token, saved.getString("token", ""));
		// No further activity is started, so Home stays and does not send the nurse back to Login.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void logInFailures() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		logIn(login, EMAIL, "wrong");
		assertEquals("Wrong username or password!", alert());
		// With the backend stopped, the same credentials fail at the connection instead of at the
		// check.
		backend.stop();
		logIn(login, EMAIL, PASSWORD);
		assertEquals("Please check your internet connection.", alert());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void startWithSavedLoginRegistersAndLogsInAgain() {
		loggedInHome();
		// Clearing both values leaves only the saved preferences, as after a new process start;
		// the new Home must restore both.
		Globals.nurse_id = Globals.gcs_id = "";
		Robolectric.buildActivity(Home.class).setup();
		assertTrue(Globals.gcs_id.startsWith("reg-"));
		assertEquals(NURSE_ID, Globals.nurse_id);
		assertNull(alert());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void logOutClearsTheLoginAndOpensLogin() {
		Home home = loggedInHome();
		click(home, R.id.doLogout);
		next(Login.class);
		assertFalse(home.getSharedPreferences("login", 0).contains("token"));
		assertTrue(home.isFinishing());
	}
}
