/*
 * Logs a nurse in: doLogin shows a touch-blocking progress overlay and runs LoginRequest, which
 * posts the email, password and push registration id to /api/login. On success the task stores the
 * returned ids and token in Globals and in the "login" preferences. It returns an empty string on
 * success or an error text otherwise. onPostExecute hides the overlay, then either shows that text
 * as an alert or replaces the task with a single Home marked from_login. doRegister opens
 * Register.
 */
package com.melnono.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {
	private RelativeLayout progress;
	/**
	 * Kept as the activity itself, so the inner task can read preferences, start activities and
	 * show dialogs.
	 */
	private Context context;
	private EditText email;
	private EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		context = this;

		progress = (RelativeLayout) findViewById(R.id.progressTop);
		// swallow touches so the screen below the progress overlay is blocked
		progress.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Returning true consumes every touch on the overlay while a request runs.
				return true;
			}
		});

		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
	}

	public void doRegister(View v) {
		startActivity(new Intent(context, Register.class));
	}

	public void doLogin(View v) {
		progress.setVisibility(View.VISIBLE);
		// The task reads its parameters by index: the email is first and the password second.
		new LoginRequest().execute(email.getText().toString(), password.getText().toString());
	}

	private class LoginRequest extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... params) {
			// An empty result means success; any other value is the message shown to the user.
			String retStr = "";

			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(Globals.URL + "/api/login");
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(4);
			nameValuePair.add(new BasicNameValuePair("email", params[0]));
			nameValuePair.add(new BasicNameValuePair("password", params[1]));
			// gcs_id is sent as it stands, even when registration has not filled it yet.
			nameValuePair.add(new BasicNameValuePair("device_token", Globals.gcs_id));
			nameValuePair.add(new BasicNameValuePair("notification_type", "2"));

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
				// Reusing the shared cookie store and storing it back after the call keeps one
				// session across requests.
				if (Globals.cookies != null)
					httpClient.setCookieStore(Globals.cookies);

				HttpResponse response = httpClient.execute(httpPost);
				Globals.cookies = httpClient.getCookieStore();

				HttpEntity entity = response.getEntity();
				if (entity != null) {
					JSONObject ret = new JSONObject(EntityUtils.toString(entity));
					// A missing "status", "user", "nurse_id", "id" or "token" throws JSONException
					// and gives the server-error text; any status other than "success" is reported
					// as wrong credentials.
					if (ret.getString("status").equals("success")) {
						JSONObject user = ret.getJSONObject("user");
						Globals.login_name = params[0];
						Globals.login_pass = params[1];
						// nurse_id comes from the top level of the reply, while id and token come
						// from its "user" object.
						Globals.nurse_id = ret.getString("nurse_id");
						Globals.login_id = user.getString("id");
						Globals.token = user.getString("token");

						// Saved so a later start can reuse the login without the form.
						SharedPreferences.Editor editor = context.getSharedPreferences("login", Context.MODE_PRIVATE).edit();
						editor.putString("id", Globals.login_id);
						editor.putString("token", Globals.token);
						editor.putString("login_name", Globals.login_name);
						editor.putString("login_pass", Globals.login_pass);
						editor.putString("nurse_id", Globals.nurse_id);
						// commit writes synchronously, which is acceptable on this background
						// thread.
						editor.commit();
					}
					else {
						retStr = "Wrong username or password!";
					}
				}
				else {
					retStr = "Possible server error. Please try again.";
				}
			} catch (JSONException e) {
				retStr = "Possible server error. Please try again.";
				Log.d("JSONEX", e.toString());
			} catch (IOException e) {
				retStr = "Please check your internet connection.";
				Log.d("IOE", e.toString());
			}
			return retStr;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// The overlay is hidden in every outcome, before any alert or navigation.
			progress.setVisibility(View.GONE);
			if (!s.equals(""))
				Globals.showAlert(context, s, "Error!");
			else {
				// one Home is left, and it does not log in again
				Intent home = new Intent(context, Home.class);
				home.putExtra("from_login", true);
				// CLEAR_TASK with NEW_TASK empties the current task, and finish() removes Login as
				// well, so Home is left alone.
				home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(home);
				finish();
			}
		}
	}
}
