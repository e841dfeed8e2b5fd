/*
 * Edits a nurse profile. onCreate fills the form from the "json" extra through ProfileModel when
 * its status is "true"; this also loads the chosen qualification and skill indexes. The
 * qualification and skill dialogs change those index lists in place, and the date picker reports a
 * new date of birth into dy, dm and dd. onSave posts every field to the update endpoint on an
 * AsyncTask, and the screen closes when the server answers with success.
 */
package com.melnono.tabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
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

public class EditDetails extends Activity {
	
	private Context context;
	
	private List mSelectedItems;
	/**
	 * Refers to whichever of selectedQ or selectedS the open dialog edits, so the click listeners
	 * change that list directly.
	 */
	private List<Integer> curr;
	
	private String band = "";
	
	private TextView nurseId, dateBirth, insurance, email;
	private EditText name, mobile, address, postcode, home;
	
	/**
	 * onSkills and onQualifications set this just before popListDialog, which uses it to choose
	 * the list to edit.
	 */
	private boolean isSkills = false;
	
    /**
     * selectedQ stores positions in this array, so inserting or reordering entries changes what
     * saved indexes mean.
     */
    public static final String [] qList = {"RN1", "RNA (Adult)", "RM (Midwifery)", "RN8",
    		"RNC (Children)", "RN2 (Adult)", "RN3", "RMNH (Mental Health)",
    		"RN4 (Mental Health)", "RN5", "RNLD (Learning D)", "RN6 (Learning D)",
    		"RN7 (General)"};
    
    private ArrayList<Integer> selectedQ = new ArrayList<Integer>();
    
    /**
     * selectedS stores positions in this array in the same way.
     */
    public static final String [] sList = {"Washing", "Bath Aids", "Mouth Care",
    		"Catheter Bag", "Bedpans", "Etc",
    		"Temperature", "Pulse", "Respiration",
    		"Urine Testing", "Blood Pressure", "Pressure Areas",
    		"Bedmaking", "Lifting", "Feeding Patients",
    		"Catheter Male", "Catheter Female", "Care of the Elderly",
    		"Medical", "Intensive Care", "Intensive Care Unit",
    		"Phlebotomy", "Trachy Competent", "Peg Feeds",
    		"BiPAP", "Syringe Drivers", "Doppler",
    		"Cytotic drugs", "Personal Hygiene", "Toileting",
    		"Observations", "Nutrition", "A&E",
    		"Gynae", "Liver Unit", "Practice Nursing",
    		"Recovery", "Renal Dialysis", "Surgical",
    		"Theatre", "ITU (General)", "Venepuncture",
    		"4 Layer", "Triage", "Ear Syrn",
    		"Paediatrics", "SCBU", "Genito Urinary",
    		"Orthopaedics", "General", "Meal Preparation",
    		"Trachy Care", "District Nursing", "Foot Care",
    		"Undressing", "Eye Care", "Oncology",
    		"Ophthalmics", "Bladder & Bowels", "Cardio Thoracic",
    		"Dermatology", "Family Planning", "Aids/HIV",
    		"Anaesthetics", "Burns & Plastics", "Midwifery",
    		"Industry", "Child Imms", "Emergency Nurse Pract",
    		"Smears", "Phenix", "Diabetic Clinic",
    		"Emergency Contraception", "Smoking Cessation", "Coronory Care Unit",
    		"Xray", "Ear Nose & Throat", "Neurology",
    		"ITU (Cardiac)", "Spirometry", "Occupation Health",
    		"Colostomy", "Psychiatry", "Management",
    		"ITU (Neuro)", "ATLS- Adv Trauma Life Sup", "Over75 checks",
    		"Depo provera injs", "Pegg feeds", "EMIS LV", "EMIS PC"};
    
    private ArrayList<Integer> selectedS = new ArrayList<Integer>();
    
    RelativeLayout progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_details);
		
		context = this;
		nurseId = (TextView) findViewById(R.id.nurse_id);
		name = (EditText) findViewById(R.id.name);
		dateBirth = (TextView) findViewById(R.id.date_of_birth);
		// Disabled so it cannot be edited in place; only the profile load and updateDob set its
		// text.
		dateBirth.setEnabled(false);
		insurance = (TextView) findViewById(R.id.insurance);
		email = (TextView) findViewById(R.id.email);
		mobile = (EditText) findViewById(R.id.mobile);
		home = (EditText) findViewById(R.id.home_phone);
		address = (EditText) findViewById(R.id.address);
		postcode = (EditText) findViewById(R.id.postcode);
		
		String json = getIntent().getStringExtra("json");
		
		// If the status is not "true", or parsing throws before the fields are set, the form stays
		// empty and both selection lists stay empty.
		try {
			JSONObject ret = new JSONObject(json);
			if (ret.getString("status").equals("true")) {
				JSONObject profileJSON = ret.getJSONObject("profile");
				ProfileModel profile = new ProfileModel(profileJSON);
				this.nurseId.setText(profile.getNurseID());
				this.name.setText(profile.getName());
				this.address.setText(profile.getAddress());
				this.insurance.setText(profile.getInsurance());
				this.mobile.setText(profile.getMobile());
				this.home.setText(profile.getHome());
				this.email.setText(profile.getEmail());
				this.postcode.setText(profile.getPostcode());
				this.dateBirth.setText(profile.getDate());
				this.band = profile.getBand();
				this.selectedQ = profile.getQualifications();
				this.selectedS = profile.getSkills();
			}
		} catch (JSONException e1) {
			
		}
		
		progress = (RelativeLayout) findViewById(R.id.progressTop);
		progress.setVisibility(View.GONE);
		// Consumes every touch so the form cannot be used while the overlay shows.
		progress.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent motion) {
				return true;
			}
		});
	}
	
	/**
	 * Shows the overlay before the request starts; UpdateRequest hides it again through
	 * removePreloader.
	 */
	public void onSave(View v) {
		progress.setVisibility(View.VISIBLE);
		UpdateRequest g = new UpdateRequest();
		g.execute();
	}
	
	public void onSkills(View v) {
		isSkills = true;
		popListDialog("Skills", sList);
	}
	
	public void onQualifications(View v) {
		isSkills = false;
		popListDialog("Qualifications", qList);
	}
	
	private void popListDialog(String title, String[] list) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		boolean [] checkedItems = new boolean[list.length];
		
		if (isSkills) {
			curr = selectedS;
		}
		else {
			curr = selectedQ;
		}
		// Cancel puts the selection back as it was
		final ArrayList<Integer> before = new ArrayList<Integer>(curr);
		
		// Each stored index checks its row, so every index in curr must be below list.length or
		// this line throws.
		for (int i = 0; i < curr.size(); i++) {
			checkedItems[curr.get(i)] = true;
		}
		
		builder.setTitle(title)
	    	.setMultiChoiceItems(list, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
	    		@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
	    			// Checking a row appends its index. Unchecking removes the index by value
	    			// through Integer.valueOf, because remove with a plain int would drop the
	    			// element at that position instead. Unchecking row 3 removes the entry 3
	    			// wherever it sits in the list.
	    			if (isChecked) {
	    				curr.add(which);
	    			} else if (curr.contains(which)) {
	    				curr.remove(Integer.valueOf(which));
	    			}
	    			
	    			Log.d("SELECTED", Integer.toString(which)+" "+Integer.toString(curr.size()));
				}
			})
	    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    		// The edits are already in the list, so OK only closes the dialog.
	    		@Override
				public void onClick(DialogInterface dialog, int id) {
	    			
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    		@Override
				public void onClick(DialogInterface dialog, int id) {
	    			// Refills the same list object instead of replacing it, so selectedQ or
	    			// selectedS, which curr refers to, gets the snapshot back.
	    			curr.clear();
	    			curr.addAll(before);
				}
			}).show();
	}
	
	/**
	 * Returns "success" or "Error occurred!" depending on the reply's status, a connection message
	 * after an IOException, or an empty string when there is no reply entity, the reply is not
	 * JSON, or the request fails in another way.
	 */
	private class UpdateRequest extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			
			String retStr = "";
			
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(Globals.URL+"/api/update-me");
	
	        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
	        nameValuePair.add(new BasicNameValuePair("user_id", Globals.login_id));
	        nameValuePair.add(new BasicNameValuePair("token", Globals.token));
	        nameValuePair.add(new BasicNameValuePair("nurse_id", nurseId.getText().toString()));
	        nameValuePair.add(new BasicNameValuePair("insurance_no", insurance.getText().toString()));
	        nameValuePair.add(new BasicNameValuePair("name", name.getText().toString()));
	        nameValuePair.add(new BasicNameValuePair("postal_code", postcode.getText().toString()));
	        nameValuePair.add(new BasicNameValuePair("email", email.getText().toString()));
	        nameValuePair.add(new BasicNameValuePair("mobile", mobile.getText().toString()));
	        nameValuePair.add(new BasicNameValuePair("phone", home.getText().toString()));
	        nameValuePair.add(new BasicNameValuePair("address", address.getText().toString()));
	        // unless the picker was used, the date of birth goes back as it came
	        nameValuePair.add(new BasicNameValuePair("dob", dd == 0 ? dateBirth.getText().toString() :
	        		Integer.toString(dy)+"-"+Integer.toString(dm+1)+"-"+Integer.toString(dd)));
	        // Both index lists are sent as text built by ProfileModel.arr2str.
	        nameValuePair.add(new BasicNameValuePair("qualifications", ProfileModel.arr2str(selectedQ)));
	        nameValuePair.add(new BasicNameValuePair("skills", ProfileModel.arr2str(selectedS)));
	        
	        try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
				// Reuses the shared cookies so this request carries the session from earlier
				// requests.
				if (Globals.cookies != null) {
					httpClient.setCookieStore(Globals.cookies);
		        }
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			try {
				HttpResponse response = httpClient.execute(httpPost);
				Globals.cookies = httpClient.getCookieStore();
				
				HttpEntity entity = response.getEntity();
				
				if (entity != null) {
					String returnedStr = EntityUtils.toString(entity);
					Log.d("RET", returnedStr);
					JSONObject obj = new JSONObject(returnedStr);
					// A reply without "status" throws here, and retStr stays empty.
					if (obj.getString("status").equals("success"))
						retStr = "success";
					else
						retStr = "Error occurred!";
				}
				
			} catch (JSONException e) {
				Log.d("JSONEX", e.toString());
			} catch (UnsupportedEncodingException e) {
				Log.d("Unsoported Encoding0", e.toString());
			} catch (ClientProtocolException e) {
				Log.d("ClientProtocol", e.toString());
			} catch (IOException e) {
				retStr = "Please check your internet connection.";
				Log.d("IOE", e.toString());
			}
			return retStr;
		}
		
		@Override
		protected void onPostExecute(String json) {
			super.onPostExecute(json);
			
			removePreloader();
			
			if (!json.equals("success")) {
				Globals.showAlert(context, "Error occurred! Please check your internet connection and try again.", "Error!");
			}
			else {
				finish();
			}
		}
	}
	
	
	public void onBack(View v) {
		finish();
	}
	
	public void onHelp(View v) {
		startActivity(new Intent(this, Help.class));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_details, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed and nothing else happens.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	public void removePreloader() {
		progress.setVisibility(View.GONE);
	}
	
	/**
	 * Date of birth from the picker, with the month counted from zero. dd stays 0 until updateDob
	 * runs, which tells UpdateRequest to resend the original text.
	 */
	private int dy=0, dm=0, dd=0;
	
	/**
	 * Always opens at today's date, not at the date of birth already shown.
	 */
	public void onDob(View v) {
		Calendar cal = Calendar.getInstance();
	    DialogFragment dialogFragment = new StartDatePicker().setStartDate(context, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	    dialogFragment.show(getFragmentManager(), "start_date_picker");
	}
	
	/**
	 * StartDatePicker calls this. With dm 1 and dd 14, the view shows 14-2-year while
	 * UpdateRequest sends year-2-14; both use a one-based month and no zero padding.
	 */
	public void updateDob(int y, int m, int d) {
		dy = y;
		dm = m;
		dd = d;
		dateBirth.setText(Integer.toString(d)+"-"+Integer.toString(m+1)+"-"+Integer.toString(y));
	}
	
	/**
	 * The host must be an EditDetails, because onDateSet casts the context to one and calls
	 * updateDob.
	 */
	public static class StartDatePicker extends DialogFragment
	implements DatePickerDialog.OnDateSetListener, StartDateDialog {
		
		Context context;
		
		int startYear, startMonth, startDay;
	
		@Override
		public DialogFragment setStartDate(Context context, int y, int m, int d) {
			this.context = context;
			this.startYear = y;
			this.startMonth = m;
			this.startDay = d;
			return this;
		}
		
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Create a new instance of DatePickerDialog and return it
	    	context = getActivity(); // the activity is a new one after a rotation
	        return new DatePickerDialog(context, this, startYear, startMonth, startDay);
	    }
	
	    @Override
	    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	    	
	    	startYear = year;
	    	startMonth = monthOfYear;
	    	startDay = dayOfMonth;
	    	
	    	((EditDetails)context).updateDob(startYear, startMonth, startDay);
	    }
	}
	
	
}
