/*
 * Shows one shift's details. onCreate reads the shift id from the launching Intent and starts a
 * background POST that sends the nurse id and token from Globals. The reply is parsed as JSON into
 * a ShiftDetailsModel, and on the UI thread the text views are filled or an error alert is shown.
 * The background step also sets the iD and transportUrl fields, which the sign-off and transport
 * handlers read later, so those buttons use fetched values only after the request has finished.
 * The progress overlay is hidden when the request ends, whatever the outcome.
 */
package com.melnono.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ShiftDetails extends Activity {
	private Context context;
	/**
	 * Overlay covering the screen while details load; it is hidden only in onPostExecute, not in
	 * onCreate.
	 */
	RelativeLayout progress;
	/**
	 * Shift id from the launching Intent's ID extra; it is appended to the request path.
	 */
	String rec_id;
	/**
	 * Assigned only after a successful load.
	 */
	ShiftDetailsModel shiftdetailsM;	
	private TextView signoffText;
	/**
	 * Default journey-planner link opened by onTransport; replaced by the server's transport value
	 * when the reply has one.
	 */
	private String transportUrl = "http://tfl.gov.uk/plan-a-journey/results?IsAsync=true&JpType=publictransport&From=SW11+3AD&FromGeolocation=&ToGeolocation=&ViaGeolocation=&To=SW11+5HG&TimeIs=departing&Date=20150302&Time=1745&Via=&NationalSearch=false&JourneyPreference=leasttime&Mode=tube&Mode=bus&Mode=dlr&Mode=river-bus&Mode=tram&Mode=cable-car&Mode=overground&Mode=national-rail&Mode=coach&AccessibilityPreference=norequirements&WalkingSpeed=average&MaxWalkingMinutes=40&CyclePreference=AllTheWay&SavePreferences=false";
	/**
	 * Raw JSON of the last parsed reply, written on the background thread.
	 */
	private String retJson = "";
	/**
	 * Shift id as returned by the server and passed on to SignOff; stays empty until a reply is
	 * parsed.
	 */
	private String iD = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shift_details);
		context=this;
		Intent in = getIntent();
		rec_id = in.getStringExtra("ID");
		Log.d("primljeni id", rec_id);
		signoffText = (TextView)findViewById(R.id.signoffText);
		signoffText.setVisibility(View.GONE);
		progress = (RelativeLayout)findViewById(R.id.progressTop);
		// swallow touches so the screen below the progress overlay is blocked
		progress.setOnTouchListener(new View.OnTouchListener() {
	         @Override
	         public boolean onTouch(View view, MotionEvent motionEvent) {
	                  return true;
	         }
		});
		// The request starts as soon as the screen is created, and a failed load is not retried.
		ShiftDetailsRequest shiftDetails = new ShiftDetailsRequest();
		shiftDetails.execute();
		}
	
	/**
	 * Before the reply is parsed, this opens the default URL.
	 */
	public void onTransport(View v)
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(transportUrl));
		startActivity(browserIntent);
	}
	public void onBack(View v)
	{
		finish();
	}
	public void onHelp(View v)
	{
		Intent intent = new Intent(this, Help.class);
		intent.putExtra("index", 5);
		startActivity(intent);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.my_shifts, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	public void removePreloader()
	{
		progress.setVisibility(View.GONE);
	}
	/**
	 * Pressed before the reply is parsed, this gives SignOff an empty id.
	 */
	public void onSignOff(View V)
	{
		Intent intent = new Intent(this, SignOff.class);
		intent.putExtra("id", iD);
		startActivity(intent);
	}
	private class ShiftDetailsRequest extends AsyncTask<Void, Void,ShiftDetailsModel>{

		@Override
		protected ShiftDetailsModel doInBackground(Void... params) {
			ShiftDetailsModel shiftDet = null;
			DefaultHttpClient httpClient = new DefaultHttpClient(); 
			// The shift id goes in the URL path; only the credentials go in the form body.
			HttpPost httpPost = new HttpPost(Globals.URL+"/api/shift/details/" + rec_id);
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
	        nameValuePair.add(new BasicNameValuePair("nurse_id", Globals.nurse_id));
	        nameValuePair.add(new BasicNameValuePair("token", Globals.token ));

	        
	        try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
				// Cookies are read here, but this request does not store them back into
				// Globals.cookies.
				if(Globals.cookies!=null)
					httpClient.setCookieStore(Globals.cookies);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
	        try{
	            HttpResponse response = httpClient.execute(httpPost);
	            
	            HttpEntity entity = response.getEntity();
	            
	            if (entity != null) {
	            	String returnedStr = EntityUtils.toString(entity);
	            	Log.d("RET",returnedStr);
	            	JSONObject jsonObject = new JSONObject(returnedStr);
	            	// iD is set before the other keys are read, so if a later getString throws, iD
	            	// keeps the new value while shiftDet stays null.
	            	iD = jsonObject.getString("id");
	            	Log.d("id", iD);
	            	String status = jsonObject.getString("status");
	            	String hospital = jsonObject.getString("hospital");
	            	String date = jsonObject.getString("date");
	            	String time = jsonObject.getString("time");
	            	String timeTotal = jsonObject.getString("time_total");
	            	String ward = jsonObject.getString("ward");
	            	String contactPerson = jsonObject.getString("contact_person");
	            	String note = jsonObject.getString("note");
	            	String rate = jsonObject.getString("rates");
	            	String signOff = jsonObject.getString("signed_off");
	            	// has() checks for the key, so a missing transport falls back to the default
	            	// URL instead of throwing as the getString calls above do.
	            	if(jsonObject.has("transport"))
	            	{
	            		transportUrl = jsonObject.getString("transport");
	            	}
	            	else
	            	{
	            		transportUrl = "http://tfl.gov.uk/plan-a-journey/results?IsAsync=true&JpType=publictransport&From=SW11+3AD&FromGeolocation=&ToGeolocation=&ViaGeolocation=&To=SW11+5HG&TimeIs=departing&Date=20150302&Time=1745&Via=&NationalSearch=false&JourneyPreference=leasttime&Mode=tube&Mode=bus&Mode=dlr&Mode=river-bus&Mode=tram&Mode=cable-car&Mode=overground&Mode=national-rail&Mode=coach&AccessibilityPreference=norequirements&WalkingSpeed=average&MaxWalkingMinutes=40&CyclePreference=AllTheWay&SavePreferences=false";
	            	}
	            	// Reached only when all eleven keys read above are present; any missing one
	            	// throws JSONException and the method returns null.
	            	shiftDet = new ShiftDetailsModel(iD, status, hospital, date, time, timeTotal, ward, contactPerson, note, rate, signOff);
	            	retJson = returnedStr;
	            }
		        
	        }catch (JSONException e) {
	            // writing error to Log
	            Log.d("JSONEX", e.toString());
	        }catch(UnsupportedEncodingException e)
	        {
	        	Log.d("Unsoported Encoding0", e.toString());
	        }catch(ClientProtocolException e)
	        {
	        	Log.d("ClientProtocol", e.toString());
	        }catch(IOException e)
	        {
	        	Log.d("IOE", e.toString());
	        }
	        // Returns null for a missing entity, a parse failure or a network error; onPostExecute
	        // handles them all the same way.
	        return shiftDet;
		}
		
		protected void onPostExecute(ShiftDetailsModel shiftdetails) {
	         removePreloader();
	         // One alert covers every failure case.
	         if(shiftdetails==null)
	        	 Globals.showAlert(context, "Error occurred! Please check your internet connection and try again.", "Error!");
	         else
	         {
	        	 shiftdetailsM=shiftdetails;
	        	 TextView hospitalText = (TextView) findViewById(R.id.place_text);
	        	 hospitalText.setText(shiftdetailsM.getHospital());
	        	 TextView dateText = (TextView) findViewById(R.id.date_shift_details);
	        	 dateText.setText(shiftdetailsM.getDate());
	        	 TextView time = (TextView) findViewById(R.id.time_text);
	        	 time.setText(shiftdetailsM.getTime());
	        	 TextView ward = (TextView) findViewById(R.id.ward_text);
	        	 ward.setText(shiftdetailsM.getWard());
	        	 TextView contactPerson = (TextView) findViewById(R.id.report_to_text);
	        	 contactPerson.setText(shiftdetailsM.getContactPerson());
	        	 TextView note = (TextView) findViewById(R.id.notes_text);
	        	 note.setText(shiftdetailsM.getNote());
	        	
	        	 TextView dayPayText = (TextView) findViewById(R.id.day_pay_shift_details_text);
	        	 
		         // The first three entries of getRate() fill the day, Saturday and Sunday fields,
		         // each shown as a pound sign, the value and p/h: 25 becomes £25p/h.
		         dayPayText.setText("\u00A3" + shiftdetails.getRate()[0] + "p/h");
	        	 
		         TextView saturdayPayText = (TextView) findViewById(R.id.saturday_pay_shift_details_text);
		         saturdayPayText.setText("\u00A3" + shiftdetails.getRate()[1] + "p/h");
		         			         
		         TextView sundayPayText = (TextView) findViewById(R.id.sunday_pay_shift_details_text);
		         sundayPayText.setText("\u00A3" + shiftdetails.getRate()[2] + "p/h");
		         // Only the exact string 1 hides the sign-off text; any other value, such as 0,
		         // shows it.
		         if(shiftdetails.getSigned_off().equals("1"))
		         {
		        	 signoffText.setVisibility(View.GONE);
		         }
		         else
		         {
		        	 signoffText.setVisibility(View.VISIBLE);
		         }
	         }
	     }
	}
}
