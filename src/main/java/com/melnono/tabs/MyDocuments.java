/*
 * Loads the current nurse's documents from the server over an HTTP GET on a background task and
 * shows each title in a list. A touch-blocking progress overlay stays up until the task ends.
 * Tapping a row opens Document with that document's fields as extras. The session cookie store is
 * read from and written back to Globals.cookies on each request. Both onCreate and onRestart start
 * a fresh load, so the list is fetched again whenever the screen comes back.
 */
package com.melnono.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class MyDocuments extends Activity {
	
	/**
	 * Full-screen overlay shown while a request runs; removePreloader hides it once the task
	 * finishes, whether or not it succeeded.
	 */
	RelativeLayout progress;
	private Context context;
	/**
	 * Replaced on each successful load; the click listener reads this field at click time, so
	 * tapped positions refer to the most recent list.
	 */
	private ArrayList<DocumentsModel> listaDocs;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_documents);
		context = this;
		progress = (RelativeLayout)findViewById(R.id.progressTop);
		progress.setVisibility(View.VISIBLE);
		
		progress.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {  //nece moct da klikces vo activity dokolku e prikazan preloader
				return true;
			}
		});
		
		// An AsyncTask instance can be executed only once, so a new one is created for every load.
		MakeGetRequest pr = new MakeGetRequest();
		pr.execute();
	}
	
	@Override
	protected void onRestart() {
	    super.onRestart();
	    context = this;
	    progress = (RelativeLayout)findViewById(R.id.progressTop);
		progress.setVisibility(View.VISIBLE);
		
		progress.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {  //nece moct da klikces vo activity dokolku e prikazan preloader
				return true;
			}
		});
		
		MakeGetRequest pr = new MakeGetRequest();
		pr.execute();
	}

	public void onBack(View v){
		this.finish();
	}
	
	/**
	 * Opens Document with no extras, unlike a list tap, which passes the selected document's
	 * fields.
	 */
	public void onDoc(View v){
		Intent i = new Intent(this, Document.class);
		this.startActivity(i);
	}
	
	public void onHelp(View v){
		Intent i = new Intent(this, Help.class);
		i.putExtra("index", 3);
		this.startActivity(i);
	}
	
	public void removePreloader() {
		progress.setVisibility(View.GONE);
	}
	
	/**
	 * Fetches the list off the UI thread and hands a JSONArray, or null on any failure, to
	 * onPostExecute on the UI thread.
	 */
	private class MakeGetRequest extends AsyncTask<Void, Void, JSONArray>{
		
		@Override
		protected JSONArray doInBackground(Void... params) {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(Globals.URL+"/api/document/list/"+Globals.nurse_id);
			// Reuses earlier session cookies when there are any; the store read back after the
			// call replaces Globals.cookies so later requests carry the same session.
			if (Globals.cookies!=null) {
				httpClient.setCookieStore(Globals.cookies);
			}
			try{
				HttpResponse response = httpClient.execute(httpGet);
				Globals.cookies = httpClient.getCookieStore();
		          HttpEntity resEntity = response.getEntity();
		          if(resEntity != null){
		        	  String returnedStr = EntityUtils.toString(resEntity);
		        	  Log.d("RET",returnedStr);
		        	  // Only a body starting with '[' is parsed; a null entity or any other body
		        	  // falls through to return null, which the UI treats the same as a network
		        	  // failure.
		        	  if(returnedStr.startsWith("[")) {
							return new JSONArray(returnedStr);
						}
		          }
			}catch(JSONException ex) {
				Log.d("JSONEX",ex.toString());
			}catch(UnsupportedEncodingException eue){
				Log.d("Unsoported Encoding0",eue.toString());
				
			}catch (ClientProtocolException e){
				Log.d("ClientProtocol",e.toString());
				
			}catch (IOException e){
				Log.d("IOE",e.toString());
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(JSONArray res) {
			removePreloader();
			// null stands for every failure in doInBackground, so one generic alert is shown and
			// the list on screen is left as it was.
			if(res==null) {
				Globals.showAlert(context, "Error occurred! Please try again.", "Error!");
				return;
			}
			listaDocs = new ArrayList<DocumentsModel>();
			// A single malformed element abandons the whole list and shows a data alert instead of
			// a partial list.
			try {
				for (int j = 0; j < res.length(); j++) {
					listaDocs.add(new DocumentsModel(res.getJSONObject(j)));
				}				
			} catch (JSONException e) {
				Globals.showAlert(context, "Error occurred! Wrong data. Please try again.", "Data error!");
				return;
			}	
			
			ListAdapter adapter = new DocsAdapter(context, listaDocs);
			ListView theListView = (ListView) findViewById(R.id.list);
			theListView.setAdapter(adapter);	
			theListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {	//otvara document.class
	        	@Override
	        	public void onItemClick(AdapterView<?> a, View v, int i, long id) {
	        		Intent intent = new Intent(context, Document.class);
	        		// The list position and five of the selected model's fields go to Document as
	        		// extras.
	        		intent.putExtra("index",i);
	        		intent.putExtra("id", listaDocs.get(i).id);
	        		intent.putExtra("title", listaDocs.get(i).title);
	        		intent.putExtra("approved", listaDocs.get(i).approved);
	        		intent.putExtra("expiry", listaDocs.get(i).expiry);
	        		intent.putExtra("submitted", listaDocs.get(i).submitted);
	        		startActivity(intent);
	        	}
	        });
		}			
	}
		
	/**
	 * Renders each DocumentsModel as just its title, using the same row layout and text view id as
	 * MyShiftsAdapter.
	 */
	public class DocsAdapter extends ArrayAdapter {
	
		private LayoutInflater linf;
		ArrayList<DocumentsModel> lista;

		public DocsAdapter(Context context, ArrayList<DocumentsModel> resource) {
			super(context, R.layout.row_listview_my_shifts, resource);
			linf = LayoutInflater.from(getContext());
			lista = resource;
		}			
			
		//This is the array adapter for dynamically inflating population of the listview
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;
				// Inflates a row only when no recycled view is offered; otherwise the old row is
				// reused and its text overwritten.
				if (convertView == null) {
					view = linf.inflate(
							R.layout.row_listview_my_shifts, parent,
							false);
				}
				else {
					view = convertView;
				}
	
				TextView title = (TextView) view
						.findViewById(R.id.hospital_name_my_shifts);		   
				title.setText(lista.get(position).title);
				return view;
			} 
	}
}
