/*
 * Shows one document record passed in through intent extras, lets the user pick its expiry date
 * and uploads a chosen file for it. The expiry is kept as dd.MMM.yy text in the expiry field.
 * onCreate parses it into the day, month and year views, StartDatePicker rebuilds it through
 * updateExpiry, and onSubmit and MakeUploadRequest parse it again before sending. A file can be
 * sent only when the activity was started with a "uri" extra. The upload runs on an AsyncTask
 * behind the progress overlay and shares the cookie store in Globals.
 */
package com.melnono.tabs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Document extends Activity {
	Context context;
	
	private final String TAG="Nursing-Document";
	
	/**
	 * Filled from the intent extras in onCreate and handed on by getDocument. Of these, only
	 * expiry changes here; submitted equal to "1" marks the document as already sent.
	 */
	String id = "", title = "", approved = "", expiry = "", submitted = "";
	
	private int selectedtype;
	
	TextView day, month, year;
	
	private ImageView submitBtn;
	private TextView filenameTxt, submitedTxt;
	
	RelativeLayout progress;
	
	/**
	 * Set only when the intent carries a "uri" extra; while it is null, onSubmit ignores the tap.
	 */
	private Uri fileUri = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_document);
		context = this;
		
		selectedtype = getIntent().getIntExtra("index", 0);
		id = getIntent().getStringExtra("id");
		title = getIntent().getStringExtra("title");
		approved = getIntent().getStringExtra("approved");
		expiry = getIntent().getStringExtra("expiry");
		submitted = getIntent().getStringExtra("submitted");
		
		progress = (RelativeLayout) findViewById(R.id.progressTop);
		// Returning true consumes every touch on the overlay, so the controls under it cannot be
		// used while an upload runs.
		progress.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent motion) {
				return true;
			}
		});
		
		submitBtn = (ImageView) findViewById(R.id.btn_submit);
		
		if (getIntent().hasExtra("uri")) {
			fileUri = Uri.parse(getIntent().getStringExtra("uri"));
			Log.d(TAG, fileUri.toString());
		}
		
		filenameTxt = (TextView) findViewById(R.id.filename);
		submitedTxt = (TextView) findViewById(R.id.submited);
		
		// A document that was already submitted, or one with a newly chosen file, shows its title
		// in the file name view.
		if (submitted.equals("1")) {
			submitedTxt.setText("Submitted");
			filenameTxt.setText(title);
		}
		
		if (fileUri != null) {
			filenameTxt.setText(title);
		}
		
		day = (TextView) findViewById(R.id.day);
		month = (TextView) findViewById(R.id.month);
		year = (TextView) findViewById(R.id.year);
		
		// The text must match dd.MMM.yy, with the month abbreviation in the default locale; if
		// parsing fails, the three date views keep their layout text.
		try {
			SimpleDateFormat inputFormat = new SimpleDateFormat("dd.MMM.yy");
			Date inputDate = inputFormat.parse(expiry);
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(inputDate);
			
			day.setText(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));
			// Calendar months count from 0, which matches the index into the short month names.
			month.setText(DateFormatSymbols.getInstance().getShortMonths()[cal.get(Calendar.MONTH)]);
			year.setText(Integer.toString(cal.get(Calendar.YEAR)));
		} catch (ParseException ex) {
			ex.printStackTrace();
		}
		
		
	}
	
	/**
	 * StartDatePicker calls this with a zero-based month. The expiry is rebuilt from the views so
	 * it still parses as dd.MMM.yy: day 5 and month 2 give "5" and the third short month name, and
	 * substring(2) keeps the last two digits of a four-digit year. The day has no leading zero,
	 * which parsing accepts because a dot follows it.
	 */
	public void updateExpiry(int y, int m, int d) {
		day.setText(Integer.toString(d));
		month.setText(DateFormatSymbols.getInstance().getShortMonths()[m]);
		year.setText(Integer.toString(y));
		
		this.expiry = day.getText().toString()+"."+month.getText()+"."+year.getText().toString().substring(2); 
	}
	
	/**
	 * Opens the picker at the current expiry when the day view holds anything other than its "dd"
	 * placeholder; otherwise, or if the parse fails, it opens at today.
	 */
	public void getDate(View v) {
		Calendar cal = Calendar.getInstance();
		if (!day.getText().toString().equals("dd")) {
			try {
				SimpleDateFormat inputFormat = new SimpleDateFormat("dd.MMM.yy");
				Date inputDate = inputFormat.parse(expiry);
				cal = Calendar.getInstance();
				cal.setTime(inputDate);
			} catch (ParseException exe) {
				exe.printStackTrace();
			}
		}
	    DialogFragment dialogFragment = new StartDatePicker().setStartDate(context, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	    dialogFragment.show(getFragmentManager(), "start_date_picker");
	}

	/**
	 * The start values are plain fields rather than fragment arguments and are read in
	 * onCreateDialog. The host must be a Document, because onDateSet casts the context to one.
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
	    	
	    	((Document)context).updateExpiry(startYear, startMonth, startDay);
	    }
	}
	
	/**
	 * Hands the current record, including any expiry picked here, to GetDocument and closes this
	 * screen.
	 */
	public void getDocument(View v) {
		Intent i = new Intent(context, GetDocument.class);
		i.putExtra("index", selectedtype);
		i.putExtra("id", id);
		i.putExtra("title", title);
		i.putExtra("approved", approved);
		i.putExtra("expiry", expiry);
		i.putExtra("submitted", submitted);
		startActivity(i);
		finish();
	}
	
	public void onBack(View v) {
		finish();
	}
	
	public void onHelp(View v) {
		Intent i  = new Intent(this, Help.class);
		i.putExtra("index", 3);
		startActivity(i);
	}
	
	/**
	 * The parse only checks the expiry; if it fails, an alert is shown and nothing is sent.
	 */
	public void onSubmit(View v) {
		if (fileUri != null) {
			try {
				// Only upload when the expiry date is valid
				SimpleDateFormat inputFormat = new SimpleDateFormat("dd.MMM.yy");
				inputFormat.parse(expiry);
				
				progress.setVisibility(View.VISIBLE);
				
				MakeUploadRequest ur = new MakeUploadRequest();
				ur.execute();
			} catch (ParseException exe) {
				exe.printStackTrace();
				Globals.showAlert(context, "Error occurred! Please check date and document and try again.", "Data error!");
			}
		}
	}
	
	private class MakeUploadRequest extends AsyncTask<Void, Void, JSONObject> {
		
		/**
		 * Runs off the UI thread. It returns the parsed server reply, or null when the expiry does
		 * not parse, the request or the read fails, or the reply is not JSON.
		 */
		@Override
		protected JSONObject doInBackground(Void... params) {
			
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(Globals.URL+"/api/document/upload");
	
			Date inputDate;
			SimpleDateFormat outFormat;
			try {
				SimpleDateFormat inputFormat = new SimpleDateFormat("dd.MMM.yy");
				// The expiry is sent as yyyy-MM-dd, so day 5 of Mar becomes the full year followed
				// by -03-05.
				inputDate = inputFormat.parse(expiry);
				outFormat = new SimpleDateFormat("yyyy-MM-dd");
			} catch (ParseException exp) {
				exp.printStackTrace();
				return null;
			}
	    	
			Log.d(TAG, "Expiry to send"+expiry+" "+outFormat.format(inputDate));
	    	MultipartEntityBuilder builder = MultipartEntityBuilder.create();
	    	builder.setCharset(MIME.UTF8_CHARSET);
	    	
	    	builder.addTextBody("nurse_id", Globals.nurse_id, ContentType.create( "text/plain", MIME.UTF8_CHARSET));
	    	builder.addTextBody("docid", id, ContentType.create( "text/plain", MIME.UTF8_CHARSET));
	    	builder.addTextBody("expiry", outFormat.format(inputDate), ContentType.create( "text/plain", MIME.UTF8_CHARSET));
	    	
			// The file on disk is found from the uri's path part alone.
			File sendFile = new File(fileUri.getPath());
			builder.addBinaryBody("document", sendFile, ContentType.MULTIPART_FORM_DATA, sendFile.getName());
			
			httpPost.setEntity(builder.build());
			httpPost.setEntity(builder.build());
			
			// Sets the shared store on the client so the request carries cookies from earlier
			// requests. The store is saved back afterwards so later requests see any cookies set
			// here.
			if(Globals.cookies != null) {
				httpClient.setCookieStore(Globals.cookies);
	        }
			
			try {
				HttpResponse response = httpClient.execute(httpPost);
				Globals.cookies = httpClient.getCookieStore();
				
				HttpEntity entity = response.getEntity();
				
				if (entity != null) {
					String returnedStr = EntityUtils.toString(entity);
					Log.d("RET", returnedStr);
					return new JSONObject(returnedStr);
				}
				
			} catch (JSONException e) {
				Log.d("JSONEX", e.toString());
			} catch (UnsupportedEncodingException e) {
				Log.d("Unsoported Encoding0", e.toString());
			} catch (ClientProtocolException e) {
				Log.d("ClientProtocol", e.toString());
			} catch (IOException e) {
				Log.d("IOE", e.toString());
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(JSONObject res) {
			
			// Runs on the UI thread and hides the overlay first, so the screen is unblocked
			// whatever the outcome. Only a "status" of "success" marks the document as submitted,
			// and a reply without "status" gets the general error alert.
			progress.setVisibility(View.GONE);
			
			if (res == null) {
				Globals.showAlert(context, "Error occurred! Please try again.", "Error!");
			}
			else {
				try {
					if (res.getString("status").equals("success")) {
						submitedTxt.setText("Submitted");
						Globals.showAlert(context, "Document submitted!", "Success");
					}
					else {
						Globals.showAlert(context, "Error occurred! Please check date and document and try again.", "Data error!");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Globals.showAlert(context, "Error occurred! Please try again.", "Error!");
				}
				
			}
		}
	}

}
