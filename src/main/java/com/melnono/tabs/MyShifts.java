/*
 * Lists the logged-in user's shifts. A background task POSTs the login id and token as form fields
 * to the shift list endpoint and builds one MyShiftsModel per JSON element. It stores the result
 * in the hospital_list field, which onPostExecute and the row click listener read later on the UI
 * thread. Rows are drawn by MyShiftsAdapter. A tap opens ShiftDetails with that shift's shift_id.
 * The request runs once, from onCreate.
 */
package com.melnono.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyShifts extends Activity {
	RelativeLayout progress;
	private Context context;
	ListView listView;
	ArrayList<MyShiftsModel> hospital_list;
	ArrayList list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_shifts);
		context = this;
		progress = (RelativeLayout)findViewById(R.id.progressTop);
		// Unlike MyDocuments, the overlay's visibility is not set here, so it appears as the
		// layout declares it until removePreloader hides it.
		progress.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {  //nece moct da klikces vo activity dokolku e pricazan preloader
				return true;
			}
		});
		MakePostRequest asyncTask = new MakePostRequest();
		asyncTask.execute();
	}
	
	public void removePreloader(){
		progress.setVisibility(View.GONE);
	}
	
	public void onBack(View v){
		this.finish();
	}
	
	public void onHelp(View v){
		Intent i = new Intent(this, Help.class);
		i.putExtra("index", 5);
		this.startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.my_shifts, menu);
		return true;
	}

	/**
	 * The settings item is reported as handled without doing anything; other items get the default
	 * handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds the shift models in the background: an empty list means no array came back, while
	 * null means an exception was caught.
	 */
	private class MakePostRequest extends AsyncTask<Void, Void, ArrayList<MyShiftsModel>> {
		
		//send login id and token to API
		@Override
		protected ArrayList doInBackground(Void... params) {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(Globals.URL+"/api/shift/list");
			List <NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
			Log.d("ID",Globals.login_id);
			nameValuePair.add(new BasicNameValuePair("id", Globals.login_id));
			nameValuePair.add(new BasicNameValuePair("token", Globals.token));
			// Setting the cookie store shares this try with the form entity, so if encoding fails
			// the request is still sent, but without a body and without the earlier cookies.
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
				if (Globals.cookies!=null) {
					httpClient.setCookieStore(Globals.cookies);
				}
			} catch (UnsupportedEncodingException e) {
			    		e.printStackTrace();
			}
			// Starts empty on each run; a null entity or a body not starting with '[' leaves it
			// empty, which shows an empty list rather than an alert.
			hospital_list = new ArrayList<MyShiftsModel>();
			try {
			      HttpResponse response = httpClient.execute(httpPost);
			      // Keeps the client's cookie store in Globals so the next request reuses the
			      // session.
			      Globals.cookies = httpClient.getCookieStore();
			      HttpEntity resEntity = response.getEntity();
			      if(resEntity != null){
			    	  String returnedStr = EntityUtils.toString(resEntity);
			    	  Log.d("RET",returnedStr);
			    	  if(returnedStr.startsWith("[")) {
							JSONArray jsonarray = new JSONArray(returnedStr);
						    // Every element must have id, shift_id, reference_id and date; one
						    // missing key throws JSONException and the whole result becomes null.
						    for(int i = 0; i < jsonarray.length(); i++) {
						    	JSONObject json = jsonarray.getJSONObject(i);
						    	String id = json.getString("id");
						    	String shift_id = json.getString("shift_id");
						    	String reference_id = json.getString("reference_id");
						    	String date = json.getString("date");
						    	MyShiftsModel shifts = new MyShiftsModel(id, shift_id, reference_id, date);
						    	hospital_list.add(shifts);
						    }
						}
			      }
			}catch(JSONException ex) {
				hospital_list = null;
				Log.d("JSONEX",ex.toString());
			}catch(UnsupportedEncodingException eue){
			   hospital_list = null;
			   Log.d("Unsoported Encoding0",eue.toString());
			}catch (ClientProtocolException e){
				hospital_list = null;
				Log.d("ClientProtocol",e.toString());
			}catch (IOException e){
				hospital_list = null;
				Log.d("IOE",e.toString());
			}
			return hospital_list;
		}
		
		@Override
		protected void onPostExecute(ArrayList<MyShiftsModel> myshifts) {
			removePreloader();
			// Tests the field rather than the parameter; after doInBackground returns, both refer
			// to the same list.
			if (hospital_list == null) {
				Globals.showAlert(context, "Error occurred! Please try again.", "Error!");
				return;
			}
			// The adapter takes an array, so the list is copied in order; a tapped position
			// therefore indexes hospital_list directly.
			MyShiftsModel[] listArray = hospital_list.toArray(new MyShiftsModel[hospital_list.size()]);
			ListAdapter adapter = new MyShiftsAdapter(MyShifts.this,listArray);
			ListView theListView = (ListView) findViewById(R.id.list_my_shift);
			theListView.setAdapter(adapter);
			theListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        	@Override
		        	public void onItemClick(AdapterView<?> a, View v, int i, long id) {
		        		MyShiftsModel selected = hospital_list.get(i);
		        		Intent intent = new Intent(MyShifts.this, ShiftDetails.class);
		        		// Only the shift_id is passed to ShiftDetails, under the key ID.
		        		intent.putExtra("ID", selected.getShiftId());
		        		startActivity(intent);		        		
		        	}
		    });
		}			
	}
}
