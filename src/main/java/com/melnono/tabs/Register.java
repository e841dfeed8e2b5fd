/*
 * Registers a user in two server calls made from this screen: one posts email, phone and insurance
 * number to request an SMS code, and doRegister posts all fields to create the account. Each call
 * runs in an AsyncTask. Its background step builds a form-encoded POST, reuses the shared
 * Globals.cookies store and then replaces it, and turns the JSON status or the caught exception
 * into a message string. Its UI step hides the progress overlay and then shows an alert or, after
 * a successful registration, opens Login. The overlay is made visible just before each task starts
 * and is hidden only in onPostExecute.
 */
package com.melnono.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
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
import org.json.JSONException;
import org.json.JSONObject;

public class Register extends Activity implements View.OnClickListener{
	/**
	 * Full-screen overlay shown while a request runs; it consumes touches so the form can't be
	 * edited or resubmitted meanwhile.
	 */
	private RelativeLayout progress;
	/**
	 * Kept so the anonymous tasks and alerts can use the Activity as their Context.
	 */
	private Context context;
	private EditText phone;
	private EditText password;
	private EditText passwordConfirm;
	private EditText email;
	private EditText  insuranceNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		context=this;
		
		// Starts hidden; doGetCode and doRegister make it visible, and removePreloader hides it
		// again.
		progress = (RelativeLayout)findViewById(R.id.progressTop);
		progress.setVisibility(View.GONE);
		
		// swallow touches so the screen below the progress overlay is blocked
		progress.setOnTouchListener(new View.OnTouchListener() {
	         @Override
	         public boolean onTouch(View view, MotionEvent motionEvent) {
	                  return true;
	         }
		});
		
		email=(EditText)findViewById(R.id.email);
		insuranceNumber=(EditText)findViewById(R.id.insurance_number);
		phone=(EditText)findViewById(R.id.phone_number);
		password=(EditText)findViewById(R.id.nurse_pass);
		passwordConfirm=(EditText)findViewById(R.id.nurse_pass_confirm);
		// Only the get-code button is bound here; doLogin and doRegister are not bound in this
		// method, and their View parameter matches the onClick handler signature.
		findViewById(R.id.get_code).setOnClickListener(this);
		
		
	}

	@Override
	public void onClick(View view) {
		// Any view routed to this listener starts the SMS-code request; get_code is the only view
		// registered in onCreate.
		doGetCode();
	}

	private boolean isEmpty(EditText etText)
	{
	    // Trimmed, so a field holding only spaces counts as empty: "  " trims to length 0.
	    return etText.getText().toString().trim().length() == 0;
	}

	
	public void doGetCode()
	{
		// Only the three contact fields are needed for a code; the password fields are not checked
		// here.
		if(isEmpty(email)||isEmpty(phone)||isEmpty(insuranceNumber))
		{
			Globals.showAlert(context, "Please fill up phone, email and insurance number fields!", "Empty field");
		}
		else
		{
			// Shown before execute so it covers the form until onPostExecute runs.
			progress.setVisibility(View.VISIBLE);
			new AsyncTask<Void, Void,String>(){

				@Override
				protected String doInBackground(Void... params) {
					// Stays empty when the response has no entity or only the encoding exception
					// occurs; onPostExecute then shows no alert.
					String retStr="";
					DefaultHttpClient httpClient = new DefaultHttpClient(); 
					HttpPost httpPost = new HttpPost(Globals.URL+"/api/send-sms-code");
					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
			        nameValuePair.add(new BasicNameValuePair("email", email.getText().toString()));
			        nameValuePair.add(new BasicNameValuePair("phone", phone.getText().toString()));
			        // The insurance number is sent under the key name.
			        nameValuePair.add(new BasicNameValuePair("name", insuranceNumber.getText().toString()));
			        try {
						httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
						// Reuses the cookies from earlier requests so the server can tie this call
						// to the same session.
						if(Globals.cookies!=null)
							httpClient.setCookieStore(Globals.cookies);
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
			        try{
			            HttpResponse response = httpClient.execute(httpPost);
			            
			            // Stores the client's cookies back so a following doRegister request
			            // carries any session the server set here.
			            Globals.cookies = httpClient.getCookieStore();
			            
			            HttpEntity entity = response.getEntity();
			            
			            if (entity != null) {
			            	String returnedStr = EntityUtils.toString(entity);
			            	Log.d("RET",returnedStr);
			            	JSONObject jsonObject = new JSONObject(returnedStr);
			            	// getString throws JSONException if status is absent, which lands in
			            	// the catch below and yields the generic error text.
			            	if(jsonObject.getString("status").equals("success"))
			            	{
			            		retStr="You will receive a SMS with the required code.";
			            	}
			            	else
			            	{
			            		retStr="Error occurred!";
			            	}
			            	
			            }
				        
			        }catch (JSONException e) {
			            // writing error to Log
			            retStr="Error occurred!";
			            Log.d("JSONEX", e.toString());
			        }catch(UnsupportedEncodingException e)
			        {
			        	Log.d("Unsoported Encoding0", e.toString());
			        }catch(ClientProtocolException e)
			        {
			        	retStr="Error occurred!";
			        	Log.d("ClientProtocol", e.toString());
			        }catch(IOException e)
			        {
			        	// Network failures end here; ClientProtocolException and
			        	// UnsupportedEncodingException are both IOException subclasses, so they
			        	// must be caught above this block to get their own handling.
			        	retStr="Please check your internet connection.";
			        	Log.d("IOE", e.toString());
			        }

					
					
					return retStr;
				}
				
				protected void onPostExecute(String s) {
			         super.onPostExecute(s);
			         removePreloader();	
			         // An empty result means no response body, so the overlay is removed and
			         // nothing is shown.
			         if(!s.equals(""))
			         {
			        	 String title="Error!";
			        	 // The title depends on an exact match with the success text from
			        	 // doInBackground, so the two strings must change together.
			        	 if(s.equals("You will receive a SMS with the required code."))
			        		 title="Success";
			        	 Globals.showAlert(context, s, title);
			         }
			        
			     }
				
			}.execute(null, null, null);
		}
	}
	/**
	 * Opens the login screen on top of this one without finishing it.
	 */
	public void doLogin(View v)
	{
		Intent intent  = new Intent(context,Login.class);
		startActivity(intent);
	}
	public void doRegister(View v)
	{
		// If any field is empty and the passwords differ, the password alert wins: an empty email
		// with "a" and "b" as passwords shows Password error, while two empty passwords compare
		// equal and show Empty field.
		if(isEmpty(email)||isEmpty(phone)||isEmpty(insuranceNumber)||isEmpty(password) ||isEmpty(passwordConfirm))
		{
			if(!password.getText().toString().equals(passwordConfirm.getText().toString()))
			{
				Globals.showAlert(context, "Please confirm your password", "Password error!");
			}
			else 
				Globals.showAlert(context, "Please fill up all fields!", "Empty field");
		}
		else if(!password.getText().toString().equals(passwordConfirm.getText().toString()))
		{
			Globals.showAlert(context, "Please confirm your password", "Password error!");
		}
		else
		{
			// Shown before execute; hidden again in onPostExecute.
			progress.setVisibility(View.VISIBLE);
			new AsyncTask<Void, Void,String>(){

				@Override
				protected String doInBackground(Void... params) {
					String retStr="";
					DefaultHttpClient httpClient = new DefaultHttpClient(); 
					HttpPost httpPost = new HttpPost(Globals.URL+"/api/register");
					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
			        nameValuePair.add(new BasicNameValuePair("email", email.getText().toString()));
			        // Keys differ from the SMS-code request: the phone goes as mobile and the
			        // insurance number as insurance_no.
			        nameValuePair.add(new BasicNameValuePair("mobile", phone.getText().toString()));
			        nameValuePair.add(new BasicNameValuePair("insurance_no", insuranceNumber.getText().toString()));
			        nameValuePair.add(new BasicNameValuePair("password", password.getText().toString()));
			        try {
						httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
						if(Globals.cookies!=null)
							httpClient.setCookieStore(Globals.cookies);
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
			        try{
			            HttpResponse response = httpClient.execute(httpPost);
			            
			            // Cookies are saved again so later screens reuse the session.
			            Globals.cookies = httpClient.getCookieStore();
			            
			            HttpEntity entity = response.getEntity();
			            
			            if (entity != null) {
			            	String returnedStr = EntityUtils.toString(entity);
			            	Log.d("RET",returnedStr);
			            	JSONObject jsonObject = new JSONObject(returnedStr);
			            	if(jsonObject.getString("status").equals("success"))
			            	{
			            		retStr="Please check your mail to get the password.";
			            	}
			            	else
			            	{
			            		retStr="Error occurred!";
			            	}
			            	
			            }
				        
			        }catch (JSONException e) {
			            // writing error to Log
			            retStr="Error occurred!";
			            Log.d("JSONEX", e.toString());
			        }catch(UnsupportedEncodingException e)
			        {
			        	Log.d("Unsoported Encoding0", e.toString());
			        }catch(ClientProtocolException e)
			        {
			        	retStr="Error occurred!";
			        	Log.d("ClientProtocol", e.toString());
			        }catch(IOException e)
			        {
			        	retStr="Please check your internet connection.";
			        	Log.d("IOE", e.toString());
			        }

					
					
					return retStr;
				}
				
				protected void onPostExecute(String s) {
			         super.onPostExecute(s);
			         removePreloader();
			         if(!s.equals("")){
			        	 // Success is detected by the exact message text; it starts Login, and any
			        	 // other non-empty result becomes an error alert.
			        	 if(s.equals("Please check your mail to get the password."))
					        {
					        	Intent home = new Intent(context, Login.class);
					            startActivity(home);
					        }
					        else
					        {
					        	Globals.showAlert(context, s, "Error!");
					        }
			         }
			        
			     }

			}.execute(null, null, null);
		}
		
	}
	public void removePreloader()
	{
		// Called from both tasks' onPostExecute, which runs on the UI thread, so the view can be
		// changed safely there.
		progress.setVisibility(View.GONE);
	}
	
}
