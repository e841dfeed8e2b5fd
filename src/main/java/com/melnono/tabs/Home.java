/*
 * Runs the app's home screen, which lists pending shift alerts and lets the user open, accept or
 * refuse them. On create it loads saved login data, or sends the user to Login if any part is
 * missing. It then gets a GCM registration id, cached per app version, and posts credentials with
 * that id to the server through LoginRequest. Alerts are a JSON array kept in the "alerts"
 * preferences; populateAlerts turns it into the ids in lista, and a tapped row's index becomes
 * selectedAlertPosition. AlertRequest, AcceptAlert and refuseAlert all read that index, so lista
 * must be filled before any of them runs. Server session state, credentials and ids live in static
 * Globals fields shared with other screens.
 */
package com.melnono.tabs;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home extends Activity {

	/**
	 * Key in the GCM preferences file under which the registration id is stored, next to the app
	 * version it was made under.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Request code handed to the Play Services error dialog, so its result can be told apart when
	 * it returns to this activity.
	 */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	GoogleCloudMessaging gcm;
    AtomicInteger msgId = new AtomicInteger();

    /**
     * Full-screen loading overlay; it starts visible and is hidden by removePreloader once login,
     * registration or an alert request ends.
     */
    RelativeLayout progress;
    Context context;

    /**
     * Detail panel for one alert, filled by populateAlert(JSONObject) and hidden again by
     * closeAlertPopup.
     */
    RelativeLayout alertPopup;

    String SENDER_ID = "YOUR_GCM_SENDER_ID";

    static final String TAG = "tabs";

    public static final String EXTRA_MESSAGE = "message";
    /**
     * GCM registration id; it is empty until one is read from preferences or returned by
     * gcm.register.
     */
    String regid;

    /**
     * Shown when the stored alert list is empty or cannot be parsed.
     */
    TextView noNotifText;

    // No saved login: Login is in front, and Home does not log in with empty credentials
    boolean loggedOut = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);		
		
		this.context = this;
		
		this.progress = (RelativeLayout) findViewById(R.id.progressTop);
		this.progress.setVisibility(View.VISIBLE);
		// Returning true consumes every touch, so while the overlay is visible nothing beneath it
		// can be tapped.
		this.progress.setOnTouchListener(new View.OnTouchListener() {
		   @Override
		   public boolean onTouch(View v, MotionEvent event) {
		     return true;
		   }
		});
		this.alertPopup = (RelativeLayout) findViewById(R.id.alertPopup);
        this.noNotifText = (TextView) findViewById(R.id.no_notifications);
        this.noNotifText.setVisibility(View.GONE);

        // When true, the Play Services, registration and login branch below is skipped and the
        // overlay is simply removed.
        Boolean fromLogin = false;
        if (getIntent().hasExtra("from_login"))
            fromLogin = getIntent().getBooleanExtra("from_login", false);

		// All four values must be non-empty to count as logged in. Otherwise Login is started on
		// top, but this activity keeps running and Globals.login_id and Globals.token stay unset.
		SharedPreferences settings = getSharedPreferences("login", Context.MODE_PRIVATE);
		String id = settings.getString("id", "");
		String token = settings.getString("token", "");
		Globals.login_name = settings.getString("login_name", "");
		Globals.login_pass = settings.getString("login_pass", "");
		if (id.equals("") || token.equals("") || Globals.login_name.equals("") || Globals.login_pass.equals("")) {
			Intent loginAct = new Intent(this, Login.class);
            this.startActivity(loginAct);
            this.loggedOut = true;
		}
		else {
			Globals.login_id = id;
			Globals.token = token;
		}

        // checkPlayServices runs first, so its error dialog can appear even when fromLogin is
        // true.
        if (this.checkPlayServices() && !fromLogin) {
            this.gcm = GoogleCloudMessaging.getInstance(this);
            this.regid = getRegistrationId(context);
            Globals.gcs_id = this.regid;
            Log.d(TAG, "Existing regid " + this.regid);
            // An empty id means either none was stored or it was stored under another app version;
            // see getRegistrationId.
            if (this.regid.isEmpty()) {
                // Get registration id and save it to SharedPreferences.
                this.registerInBackground();
            }
            else if (this.loggedOut) {
                // With an id already cached but no saved credentials, there is nothing to log in
                // with, so only the overlay is cleared.
                this.removePreloader();
            }
            else {
                // Already registered.
                LoginRequest post = new LoginRequest();
                post.execute(); // Call doInBackground()
            }
        }
        else {
            Log.i(TAG, "No valid Google Play Services APK found.");
            // Covers both a missing Play Services install and a launch from Login; no server login
            // is made here.
            this.removePreloader();
        }

        // Runs whatever the outcome above, so the list shows from local storage before any network
        // call ends.
        this.populateAlerts();

	}

    /**
     * Called when the activity is already running and receives a new intent. It plays a sound,
     * refreshes the list and checks the new intent directly; getIntent() still returns the old
     * one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Globals.playNotifSound(this.context);
        this.populateAlerts();
        this.checkIfNotif(intent);
    }

    public void checkIfNotif() {
        this.checkIfNotif(this.getIntent());
    }

    /**
     * Opens the popup for a notification passed as a JSON string extra. It looks up the
     * notification's request_id in the stored alerts and passes that index to populateAlert, which
     * reads lista, so populateAlerts must have run first.
     */
    private void checkIfNotif(Intent intent) {
        Log.d(TAG, "checkNotif");
        if (intent.hasExtra("notification")) {
            String notif = intent.getStringExtra("notification");
            // handled once: a later resume does not open it again
            intent.removeExtra("notification");
            try {
                JSONObject json = new JSONObject(notif);
                // Both ids are compared as strings; getString turns a numeric request_id into its
                // decimal text, so 12 and "12" match.
                String aid = json.getString("request_id");
                SharedPreferences sprefs = this.context.getSharedPreferences("alerts", Context.MODE_PRIVATE);
                String alalerts = sprefs.getString("alerts", "[]");
                Log.d("ALERTS!!!", alalerts);
                JSONArray arr = new JSONArray(alalerts);
                // The loop does not stop at a match, so two stored alerts with the same request_id
                // would each start a request.
                for (int a=0; a<arr.length(); a++) {
                    JSONObject jj = arr.getJSONObject(a);
                    if (jj.getString("request_id").equals(aid)) {
                        alertPopup.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.VISIBLE);
                        populateAlert(a);
                    }
                }

            } catch (JSONException exj) {
                exj.printStackTrace();
            }

        }
    }

    /**
     * Runs on first start too. If LoginRequest is still running, its onPostExecute calls
     * checkIfNotif again, and the removed extra keeps the notification from opening twice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("tabs", "resume");
        Globals.homeActive = true;
        this.populateAlerts();
        this.checkIfNotif();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        this.populateAlerts();
        Globals.homeActive = true;
    }

    /**
     * homeActive is true only between onResume or onRestart and onStop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Globals.homeActive = false;
    }

    /**
     * Registers with GCM off the UI thread and caches the id. onPostExecute then follows the same
     * three-way choice as onCreate: show an error, just clear the overlay, or log in.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    Log.d("tabs", "gcm.register");
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;
                    Log.d("tabs", "REGID: " + regid);
                    Globals.gcs_id = regid;
                    
                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regid);
                } catch (IOException ex) {
                	// "Error" is the only marker onPostExecute checks; any other text counts as
                	// success.
                	msg = "Error";
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            	// On failure only the overlay is hidden and no login is tried; the next onCreate
            	// retries because no id was stored.
            	if (msg.equals("Error")) {
            		progress.setVisibility(View.GONE);
            		Globals.showAlert(context, "Please check your internet connection", "Error");
            	}
            	else if (loggedOut) {
            		removePreloader();
            	}
            	else {
	                LoginRequest post = new LoginRequest();
	                post.execute(); // Call doInBackground()
            	}
            }
        }.execute(null, null, null);
    }
    
    private void sendRegistrationIdToBackend() {
	}
	
	public void removePreloader() {
    	this.progress.setVisibility(View.GONE);
    }
	
	/**
	 * Saves the id together with the current versionCode, so getRegistrationId can discard it
	 * after an app update.
	 */
	private void storeRegistrationId(Context context, String regId) {
    	final SharedPreferences prefs = this.getGcmPreferences(context);
		int appVersion = this.getAppVersion(context);
	    Log.i(TAG, "Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    editor.commit();
	}
	
	/**
	 * Reads versionCode from the package manager for this app's own package.
	 */
	private static int getAppVersion(Context context) {
		try {
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	/**
	 * Uses this activity's preferences under a file named by Login's simple class name, so
	 * anything else reading that name sees the same stored id.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
	    return getSharedPreferences(Login.class.getSimpleName(), Context.MODE_PRIVATE);
	}
	
	private String getRegistrationId(Context context) {
        SharedPreferences prefs = this.getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // The default of Integer.MIN_VALUE means an id stored without a version always fails this
        // test. For example, stored version 3 with current version 4 returns "" and triggers
        // registration again.
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }
	
	/**
	 * Any result other than SUCCESS returns false. A user-recoverable error also shows Google's
	 * fix-it dialog; otherwise the device is only logged as unsupported.
	 */
	private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

	/**
	 * Clears the four stored login keys and the in-memory name and password, then replaces this
	 * screen with Login.
	 */
	public void doLogout(View v) {
		SharedPreferences settings = getSharedPreferences("login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("id");
		editor.remove("token");
		editor.remove("login_name");
		editor.remove("login_pass");
		editor.commit();
		Globals.login_name = "";
		Globals.login_pass = "";
		Intent intent = new Intent(this, Login.class);
        this.startActivity(intent);
		this.finish();
	}

	public void onHelp(View v) {
		Intent intent = new Intent(this, Help.class);
		// Index 0 is passed to Help as the page to start on.
		intent.putExtra("index", 0);
		this.startActivity(intent);
	}

    public void onDetails(View v) {
        Intent intent = new Intent(this, MyDetails.class);

        this.startActivity(intent);
    }

    public void onDocuments(View v) {
        Intent intent = new Intent(this, MyDocuments.class);

        this.startActivity(intent);
    }

    public void onShifts(View v) {
        Intent intent = new Intent(this, MyShifts.class);

        this.startActivity(intent);
    }

    public void onCalendar(View v) {
        Intent intent = new Intent(this, MyCalendar.class);

        this.startActivity(intent);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


    public void onAlerts(View v) {
        this.populateAlerts();
    }
	
	/**
	 * Rebuilds the list from the stored JSON. Each entry's request_id is read as an int and turned
	 * into text: stored [{"request_id":12},{"request_id":7}] gives {"12","7"}, and row 1 then maps
	 * to id 7.
	 */
	private void populateAlerts() {
        SharedPreferences sprefs = this.context.getSharedPreferences("alerts", Context.MODE_PRIVATE);
        String alerts = sprefs.getString("alerts", "[]");
        Log.d("tabs", alerts);
        // The field is only replaced once the adapter is built
        String[] lista;
        try {
            JSONArray jsonArray = new JSONArray(alerts);

            lista = new String[jsonArray.length()];
            for (int a=0; a<jsonArray.length(); a++) {
                // getInt throws for a missing or non-numeric request_id, which sends the whole
                // method to the catch below.
                lista[a] = Integer.toString(jsonArray.getJSONObject(a).getInt("request_id"));
                Log.d("tabs", lista[a]);
            }
        }
        catch (JSONException ej) {
            // On bad JSON the old adapter and lista are left in place and only the empty-list text
            // is shown.
            this.noNotifText.setVisibility(View.VISIBLE);
            return;
        }

        if (lista.length == 0)
            this.noNotifText.setVisibility(View.VISIBLE);
        else
            this.noNotifText.setVisibility(View.GONE);
        // The adapter constructor is what assigns the field lista that the request tasks later
        // index.
        ListAdapter adapter = new AlertsAdapter(this, lista);
        ListView theListView = (ListView) findViewById(R.id.list_alerts);
        theListView.setAdapter(adapter);
        // A tap shows the popup and overlay at once; AlertRequest hides the overlay when it ends,
        // but the popup stays open even on error.
        theListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            alertPopup.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
                populateAlert(position);
        }
        });
    }

    /**
     * The position is stored before the task starts because doInBackground reads
     * selectedAlertPosition, not an argument. It must be a valid index into lista.
     */
    public void populateAlert(int position) {
        this.selectedAlertPosition = position;
        AlertRequest alreq = new AlertRequest();
        alreq.execute(); // Call doInBackground()
    }

    /**
     * Fills the popup from the server's JSON for one shift.
     */
    private void populateAlert(JSONObject json) {
        TextView alertDate = (TextView) findViewById(R.id.alert_date);
        TextView place = (TextView) findViewById(R.id.place);
        TextView postcode = (TextView) findViewById(R.id.hospital_postcode);
        TextView ward = (TextView) findViewById(R.id.ward);
        TextView time = (TextView) findViewById(R.id.time);
        TextView timeTotal = (TextView) findViewById(R.id.total_time);
        TextView reportingTo = (TextView) findViewById(R.id.reporting_to);
        TextView pay = (TextView) findViewById(R.id.pay);
        // Fields are cleared first so a missing key leaves blanks, not the previous alert's text.
        // Fields set before the missing key keep their new values.
        place.setText("");
        alertDate.setText("");
        postcode.setText("");
        ward.setText("");
        time.setText("");
        timeTotal.setText("");
        reportingTo.setText("");
        pay.setText("");
        try {
            place.setText(json.getString("hospital"));
            alertDate.setText(json.getString("date"));
            postcode.setText(json.getString("postal_code"));
            ward.setText(json.getString("ward"));
            time.setText(json.getString("time"));
            timeTotal.setText(json.getString("time_total"));
            reportingTo.setText(json.getString("contact_person"));
            // Builds three lines from rate_day, rate_night and rate_bh, each followed by "p/h".
            pay.setText("Day: " + json.getString("rate_day") + "p/h" +
                        "\nSaturday/Night: " + json.getString("rate_night") + "p/h" +
                        "\nSunday/Bank Holiday: " + json.getString("rate_bh") + "p/h");
        }
        catch (JSONException ei) {
            Globals.showAlert(context, "Error occured!", "Error!");
        }
    }

    /**
     * The view argument is not read, so AcceptAlert can call this with null.
     */
    public void closeAlertPopup(View v) {
        this.removePreloader();
        this.alertPopup.setVisibility(View.GONE);
    }

    /**
     * Refusing is handled on the device only: the alert at the selected index is removed through
     * Globals.removePush and the list rebuilt, with no server request.
     */
    public void refuseAlert(View v) {
        this.closeAlertPopup(v);
        Globals.removePush(this, this.selectedAlertPosition);
        this.populateAlerts();
    }

    /**
     * Index into lista of the alert shown in the popup; it is set by populateAlert(int) and read
     * by both tasks and refuseAlert.
     */
    public int selectedAlertPosition;

    /**
     * Shows each alert id as one row. Rows come from the outer lista field, which the constructor
     * sets to the same array the adapter holds.
     */
    public class AlertsAdapter extends ArrayAdapter {

        public AlertsAdapter(Context context, String[] resource) {
            super(context, R.layout.row_listview_my_shifts, resource);
            // Writes the outer activity's field, making these ids the ones the request tasks send.
            lista = resource;
        }

        /**
         * A new row is inflated on every call; convertView is not reused.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            View v = vi.inflate(R.layout.row_listview_my_shifts, parent, false);

            TextView hospital = (TextView) v.findViewById(R.id.hospital_name_my_shifts);
            hospital.setText("Alert id: " + lista[position]);
            return v;
        }
    }

    /**
     * Alert request ids as text, in list order.
     */
    public String[] lista;
    /**
     * Fetches one shift's details by posting its id. It returns the parsed JSON, or null on a
     * network or parse failure or an empty body.
     */
    public class AlertRequest extends AsyncTask<Void, Void, JSONObject> {
        protected JSONObject doInBackground(Void... params) {
            JSONObject retJSON = null;

            DefaultHttpClient httpClient = new DefaultHttpClient();
            // The cookie store is shared through Globals, so this request carries the session set
            // by LoginRequest, and the store is saved back after the response.
            HttpPost httpPost = new HttpPost(Globals.URL + "/api/shift/request");
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
            nameValuePair.add(new BasicNameValuePair("id", lista[selectedAlertPosition]));

            // Encoding POST data
            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
                if (Globals.cookies != null)
                    httpClient.setCookieStore(Globals.cookies);
            } catch (UnsupportedEncodingException e) {
                // log exception
                e.printStackTrace();
            }

            // making POST request.
            try {
                HttpResponse response = httpClient.execute(httpPost);
                // The store is saved back even before the body is checked, so cookies set by this
                // response reach later requests.
                Globals.cookies = httpClient.getCookieStore();
                
                HttpEntity entity = response.getEntity();

                if(entity != null) {
                    String returnedStr = EntityUtils.toString(entity);
                    Log.d("RET", returnedStr);

                    retJSON = new JSONObject(returnedStr);
                }
            } catch (JSONException e) {
                Log.d("JSONEX", e.toString());
            } catch (UnsupportedEncodingException e) {
                Log.d("Unsoported Encoding0", e.toString());
            } catch (ClientProtocolException e) {
                // writing exception to log
                Log.d("ClientProtocol", e.toString());
            } catch (IOException e) {
                // writing exception to log
                Log.d("IOE", e.toString());
            }
            return retJSON;
        }

        @Override
        protected void onPostExecute(JSONObject s) {
            super.onPostExecute(s);
            // The overlay is hidden whatever the outcome; a null result only shows a generic
            // error.
            removePreloader();
            if (s == null)
                Globals.showAlert(context, "Error occured!", "Error!");
            else {
                // Clears all notifications of the app
                NotificationManager nm = (NotificationManager) Home.this.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                // A successful fetch clears every notification this app has posted, not just the
                // one for this alert.
                nm.cancelAll();
                populateAlert(s);
            }
        }
    }

    /**
     * Accepts the selected shift on the server; its network steps match AlertRequest, with a
     * different endpoint and fields.
     */
    public class AcceptAlert extends AsyncTask<Void, Void, JSONObject> {
        protected JSONObject doInBackground(Void... params) {
            JSONObject retJSON = null;

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(Globals.URL + "/api/shift/accept");
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
            Log.d("tabs ALERT ID ", lista[selectedAlertPosition]);
            nameValuePair.add(new BasicNameValuePair("request_id", lista[selectedAlertPosition]));
            // nurse_id is stored in Globals by LoginRequest; before a successful login it is
            // whatever Globals already holds.
            nameValuePair.add(new BasicNameValuePair("nurse_id", Globals.nurse_id));

            // Encoding POST data
            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
                if (Globals.cookies != null)
                    httpClient.setCookieStore(Globals.cookies);
            } catch (UnsupportedEncodingException e) {
                // log exception
                e.printStackTrace();
            }

            // making POST request.
            try {
                HttpResponse response = httpClient.execute(httpPost);
                Globals.cookies = httpClient.getCookieStore();
                
                HttpEntity entity = response.getEntity();

                if(entity != null) {
                    String returnedStr = EntityUtils.toString(entity);
                    Log.d("RET", returnedStr);

                    retJSON = new JSONObject(returnedStr);
                }
            } catch (JSONException e) {
                Log.d("JSONEX", e.toString());
            } catch (UnsupportedEncodingException e) {
                Log.d("Unsoported Encoding0", e.toString());
            } catch (ClientProtocolException e) {
                // writing exception to log
                Log.d("ClientProtocol", e.toString());
            } catch (IOException e) {
                // writing exception to log
                Log.d("IOE", e.toString());
            }
            return retJSON;
        }

        @Override
        protected void onPostExecute(JSONObject s) {
            super.onPostExecute(s);
            removePreloader();
            if (s == null)
                Globals.showAlert(context, "Error occured!", "Error!");
            else {
                try {
                    // A missing "status" key throws and is handled by the catch below, showing the
                    // generic error.
                    if (!s.getString("status").equals("success")) {
                        // A shift already taken, with status "accepted" or "populated", is still
                        // removed locally so it is not offered again.
                        if (s.getString("status").equals("accepted") || (s.getString("status").equals("populated"))) {
                            Globals.showAlert(context, "Sorry, shift is already accepted!", "Shift is not available!");
                            Globals.removePush(context, selectedAlertPosition);
                        }
                        else {
                            Globals.showAlert(context, "Error occured!", "Error!");
                            // Any other status keeps the popup open and the alert stored, so the
                            // user can try again.
                            return;
                        }
                    }
                    else
                        Globals.removePush(context, selectedAlertPosition);
                }
                catch (JSONException e) {
                    Globals.showAlert(context, "Error occured!", "Error!");
                    return;
                }
                // Reached after "success" or after an already-taken shift; it closes the popup and
                // redraws the list without the removed alert.
                closeAlertPopup(null);
                populateAlerts();
            }
        }
    }

    /**
     * Shows the overlay first; AcceptAlert hides it in onPostExecute.
     */
    public void acceptAlert(View v) {
        progress.setVisibility(View.VISIBLE);
        AcceptAlert acc = new AcceptAlert();
        acc.execute(); // Call doInBackground()
    }

    /**
     * Logs in with the stored email and password and sends the GCM id as device_token. It returns
     * an empty string on success or a message to show the user.
     */
    private class LoginRequest extends AsyncTask<Void, Void, String> {
		protected String doInBackground(Void... params) {
			String retStr = "";
		    
		    DefaultHttpClient httpClient = new DefaultHttpClient();
		    HttpPost httpPost = new HttpPost(Globals.URL + "/api/login");
		    List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
		    nameValuePair.add(new BasicNameValuePair("email", Globals.login_name));
		    nameValuePair.add(new BasicNameValuePair("password", Globals.login_pass));
            nameValuePair.add(new BasicNameValuePair("device_token", Globals.gcs_id));
            // "2" is sent as notification_type without change.
            nameValuePair.add(new BasicNameValuePair("notification_type", "2"));

	        // Encoding POST data
	        try {
	            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
	            if (Globals.cookies != null)
	            	httpClient.setCookieStore(Globals.cookies);
	        } catch (UnsupportedEncodingException e) {
	            // log exception
	            e.printStackTrace();
	        }
	    
	        // making POST request.
	        try {
	            HttpResponse response = httpClient.execute(httpPost);
	            Globals.cookies = httpClient.getCookieStore();
	            
	            HttpEntity entity = response.getEntity();

	            if(entity != null) {
	            	String returnedStr = EntityUtils.toString(entity);

	            	JSONObject ret = new JSONObject(returnedStr);
	            	// On success nurse_id is read from the top-level object and id and token from
	            	// "user", then all three are persisted to the "login" preferences.
	            	if (ret.getString("status").equals("success")) {
	            	    JSONObject user = ret.getJSONObject("user");
                        Globals.nurse_id = ret.getString("nurse_id");
	            		Globals.login_id = user.getString("id");
                        Globals.token = user.getString("token");

                        SharedPreferences settings = context.getSharedPreferences("login", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("id", Globals.login_id);
                        editor.putString("token", Globals.token);
                        editor.putString("nurse_id", Globals.nurse_id);
                        editor.commit();
	            	}
	            	else {
	            		// Any status other than "success" is reported as bad credentials.
	            		retStr = "Wrong username or password!";
	            	}
	            }
	            else {
	            	// A response with no body counts as a server error.
	            	retStr = "Possible server error. Please try again.";
	            }
		    } catch (JSONException e) {
                retStr = "Possible server error. Please try again.";
                Log.d("JSONEX", e.toString());
		    } catch (UnsupportedEncodingException e) {
                retStr = "Please check your internet connection.";
                Log.d("Unsoported Encoding0", e.toString());
    	    } catch (ClientProtocolException e) {
                retStr = "Please check your internet connection.";
                Log.d("ClientProtocol", e.toString());
    	    } catch (IOException e) {
                retStr = "Please check your internet connection.";
                Log.d("IOE", e.toString());
    	    }
	        // Empty means success; onPostExecute relies on that.
	        return retStr;
	    }
		
	    @Override
	    protected void onPostExecute(String s) {
	        super.onPostExecute(s);
	        removePreloader();
	        // On failure the message is shown as a dialog and no pending notification is opened.
	        if (!s.equals(""))
	        	Globals.showAlert(context, s, "Error!");
            else {
                // Opens a notification passed in the launch intent only once login has succeeded,
                // so later alert requests carry the new session cookies.
                Home.this.checkIfNotif();
            }
	    }
    }
}
