/*
 * Lets a user sign off a shift: it loads the shift from the server, lets the user adjust start and
 * end date and time, the break length and a rating, pick their name and enter a four-box PIN, then
 * posts the result. onCreate shows a touch-blocking preloader, fills default values and starts
 * GetRequest, whose onPostExecute fills the views, the two calendars, the hour and minute fields
 * and the name list. The time and date picker callbacks write into that same shared state and then
 * recompute the displayed total. onSubmit validates the state and starts PostRequest, which reads
 * it back. Both requests reuse and refresh the session cookies held in Globals.cookies.
 */
package com.melnono.tabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignOff extends Activity implements TimePickerDialog.OnTimeSetListener {

    /**
     * Fetches the shift for the current id on a background thread and returns either the server's
     * error object, which keeps its "status" key, or the inner "response" object on success;
     * onPostExecute tells the two apart by checking for "status".
     */
    private class GetRequest extends AsyncTask <Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void ... params) {

            JSONObject retJSON = null;
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(Globals.URL + "/api/shift/signoff/" + id);
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
            nameValuePair.add(new BasicNameValuePair("id", Globals.login_id));
            nameValuePair.add(new BasicNameValuePair("token", Globals.token));


            // Reusing the shared cookie store sends the existing session with the request; the
            // store is written back after the call so later requests see any cookies set here.
            if (Globals.cookies != null) {
                httpClient.setCookieStore(Globals.cookies);
            }

            try {

                HttpResponse response = httpClient.execute(httpGet);
                Globals.cookies = httpClient.getCookieStore();
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    String returnedStr = EntityUtils.toString(entity);
                    Log.d("RET", returnedStr);
                    JSONObject ret = new JSONObject(returnedStr);

                    // A status other than "error" or "success" leaves retJSON null, so the user
                    // sees the same alert as for a connection failure.
                    if (ret.getString("status").equals("error")) {
                        retJSON = ret;
                    } else if (ret.getString("status").equals("success")) {
                        retJSON = ret.getJSONObject("response");
                    }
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

            // Null here means a network failure, an empty body, unparsable JSON or an unknown
            // status.
            return retJSON;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            // The preloader is hidden before any alert is shown, whatever the outcome.
            removePreloader();
            if (json == null) {
                Globals.showAlert(context, "Error occurred! Please check your internet connection and try again.", "Error!");
            } else if (json.has("status")) {
                if (json.has("message")) {
                    try {
                        Globals.showAlert(context, json.getString("message"), "Error!", true);
                    } catch (JSONException e) {
                        Globals.showAlert(context, "Error occurred!", "Error!", true);
                    }
                } else {
                    Globals.showAlert(context, "Error occurred!", "Error!");
                }
            } else {
                try {
                    hospital.setText(json.getString("hospital_name"));
                    populateDateTime(startDate, startTime, json.getString("start_time"));
                    populateDateTime(endDate, endTime, json.getString("start_end"));
                    // populateAdmins must run before the user can open the name list, because
                    // onSelectName shows the empty-list alert while adminsList is null.
                    populateAdmins(json.getJSONArray("admins"));
                    // populateTotal runs last, so it uses the hour and minute fields and the
                    // calendars that populateDateTime has just set.
                    populateTotal();
                } catch (JSONException jjex) {
                    jjex.printStackTrace();
                    Globals.showAlert(context, "Error occurred!", "Error!");
                }
            }
        }
    }

    /**
     * Posts the edited shift, built from the current calendars, time views, break minutes, rating,
     * selected name and PIN, and returns the raw JSON reply.
     */
    private class PostRequest extends AsyncTask <Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void ... params) {

            JSONObject retJSON = null;
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(Globals.URL + "/api/shift/signoff/" + id);
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);

            nameValuePair.add(new BasicNameValuePair("user_id", getAdminId()));
            nameValuePair.add(new BasicNameValuePair("start_time", stringOutOfCalendar(startCalendar, startTime)));
            nameValuePair.add(new BasicNameValuePair("end_time", stringOutOfCalendar(endCalendar, endTime)));
            // Breaks are sent as a whole number of minutes, for example a picked 01:15 is sent as
            // 75.
            nameValuePair.add(new BasicNameValuePair("breaks", Integer.toString(breakMinutes)));
            // The cast truncates a fractional rating, so 3.5 stars is sent as 3.
            nameValuePair.add(new BasicNameValuePair("rating", Integer.toString((int) rating.getRating())));

            // logged before the PIN is added so it never reaches the log
            Log.d("SEND", nameValuePair.toString());

            nameValuePair.add(new BasicNameValuePair("pin", getPin()));

            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));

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

                    retJSON = new JSONObject(returnedStr);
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

            return retJSON;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            removePreloader();
            if (json == null) {
                Globals.showAlert(context, "Something went wrong.", "Error!");
                return;
            }
            try {
                // A status other than "success", or an "error" without a "message", shows no alert
                // at all, though the preloader is already hidden.
                if (json.getString("status").equals("success")) {
                    Globals.showAlert(context, "Shift is signed off!", "Success", true);
                } else {
                    if (json.has("message")  && json.getString("status").equals("error")) {
                        Globals.showAlert(context, json.getString("message"), "Error!");
                    }
                }
            } catch (JSONException jex) {
                jex.printStackTrace();
                Globals.showAlert(context, "Something went wrong.", "Error!");
            }
        }

    }

    /**
     * Holds the activity itself so the request tasks and dialogs can show alerts from their
     * callbacks.
     */
    private Context context;
    private String pinEntered = "";
    private String id = "";
    private RatingBar rating;
    /**
     * Break length in minutes, set from the time picker when it was opened from breakTime.
     */
    private int breakMinutes = 0;
    /**
     * Both calendars are read by populateTotal, onSubmit and PostRequest; their hour and minute
     * are overwritten from the four fields below each time populateTotal runs.
     */
    private Calendar startCalendar, endCalendar;
    private int startHour = 0, startMinute = 0;
    private int endHour = 0, endMinute = 0;

    TextView hospital;
    TextView total;
    TextView startDate, endDate;
    TextView startTime, endTime;
    TextView breakTime;
    RelativeLayout progress;

    private TextView selectedTimeView, selectedDateField;
    private JSONArray adminsJson;
    private String[] adminsList = null;
    /**
     * Index into both adminsList and adminsJson, which share positions; -1 means no name has been
     * picked yet, and onSubmit refuses to send in that case.
     */
    private int selectedAdminIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_off);

        context = this;
        id = getIntent().getStringExtra("id");

        progress = (RelativeLayout) findViewById(R.id.progressTop);
        progress.setVisibility(View.VISIBLE);
        // Returning true consumes every touch, so the controls underneath cannot be used while the
        // preloader is visible.
        progress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        hospital = (TextView)findViewById(R.id.hospital);
        total = (TextView) findViewById(R.id.total);

        startDate = (TextView)findViewById(R.id.start_date);
        startTime = (TextView)findViewById(R.id.start_time);

        endDate = (TextView)findViewById(R.id.end_date);
        endTime = (TextView)findViewById(R.id.end_time);

        breakTime = (TextView)findViewById(R.id.break_time);

        Calendar cal = Calendar.getInstance();
        // The end calendar is a clone, so later changes to one calendar do not move the other.
        startCalendar = cal;
        endCalendar = (Calendar) cal.clone();
        int year = cal.get(Calendar.YEAR);
        // Calendar months start at 0, so 1 is added for display; updateDate does the same with the
        // picker's month.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        breakTime.setText("00:00");
        breakMinutes = 0;
        startDate.setText(Integer.toString(month) + "/" + Integer.toString(day) + "/" + Integer.toString(year));
        endDate.setText(Integer.toString(month) + "/" + Integer.toString(day) + "/" + Integer.toString(year));
        startTime.setText(Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(cal.get(Calendar.MINUTE)));
        endTime.setText(Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(cal.get(Calendar.MINUTE)));

        rating = (RatingBar) findViewById(R.id.rating);

        GetRequest req = new GetRequest();
        req.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sign_off, menu);
        return true;
    }

    public void removePreloader() {
        progress.setVisibility(View.GONE);
    }

    public void onBack(View v) {
        finish();
    }

    public void onHelp(View v) {
        Intent intent = new Intent(this, Help.class);
        intent.putExtra("index", 5);
        startActivity(intent);
    }

    /**
     * Checks run in a fixed order and only the first failure is reported: the time order, then the
     * PIN, then the name; the request starts only when all three pass.
     */
    public void onSubmit(View v) {
        Log.d("SUBMIT", "SUBMIT");

        if (startCalendar.after(endCalendar)) {
            Globals.showAlert(context, "End date/time is before start date/time!", "Time error!");
        } else if (getPin().length() < 4) {
            Globals.showAlert(context, "PIN not entered", "PIN error!");
        }  else if (selectedAdminIndex == -1) {
            Globals.showAlert(context, "Please select your name.", "Name not selected!");
        } else {
            progress.setVisibility(View.VISIBLE);
            PostRequest pr = new PostRequest();
            pr.execute();
        }
    }

    /**
     * Shared by the start, end and break time views; the view that was tapped is remembered so
     * onTimeSet knows which value to update.
     */
    public void getTime(View v) {
        selectedTimeView = (TextView)v;
        Calendar cal = Calendar.getInstance();
        // The dialog always opens at the current clock time, not at the time already shown in the
        // field, and uses a 24-hour clock.
        TimePickerDialog tp = new TimePickerDialog(context, this, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
        tp.show();
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        if (selectedTimeView != null) {
            selectedTimeView.setText(zirofy(Integer.toString(hour)) + ":" + zirofy(Integer.toString(minute)));

            // For the break view the picked hours and minutes are read as a duration, so 01:15
            // becomes 75 minutes.
            if (selectedTimeView == this.breakTime) {
                breakMinutes = hour * 60 + minute;
            } else if (selectedTimeView == this.startTime) {
                startHour = hour;
                startMinute = minute;
            } else if (selectedTimeView == this.endTime) {
                endHour = hour;
                endMinute = minute;
            }
            // Clearing the field makes a repeated callback with no newly tapped view do nothing.
            selectedTimeView = null;
            populateTotal();
        }
    }

    /**
     * Applies the stored hours and minutes to both calendars, then shows the worked time as HH:mm.
     * Example: start 08:00 and end 17:30 on the same day give 34,200,000 ms, which is 570 minutes;
     * less a 45-minute break that is 525, shown as "08:45".
     */
    private void populateTotal() {
        Log.d("TOTAL", "populate total");

        startCalendar.set(Calendar.HOUR_OF_DAY, startHour);
        startCalendar.set(Calendar.MINUTE, startMinute);
        endCalendar.set(Calendar.HOUR_OF_DAY, endHour);
        endCalendar.set(Calendar.MINUTE, endMinute);

        Date startD = startCalendar.getTime();
        Date endD = endCalendar.getTime();
        Long delta = endD.getTime() - startD.getTime();
        // When the end is before the start, the total text is left as it was.
        if (delta < 0) {

            Log.d("TIME FUCK", Long.toString(delta));

        } else {
            delta = (delta / 1000) / 60;
            delta -= breakMinutes;
            int deltaH = (int) (delta / 60);
            int deltaM = (int) (delta - deltaH * 60);
            total.setText(zirofy(Integer.toString(deltaH)) + ":" + zirofy(Integer.toString(deltaM)));
        }
    }

    /**
     * Shared by the start and end date views; the tapped view is remembered so updateDate knows
     * which calendar to change.
     */
    public void getDate(View v) {
        selectedDateField = (TextView)v;
        Calendar cal = Calendar.getInstance();

        DialogFragment dialogFragment = new StartDatePicker().setStartDate(context, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dialogFragment.show(this.getFragmentManager(), "start_date_picker");
    }

    /**
     * Receives a month starting at 0 from the picker; it is stored unchanged in the calendar and
     * shown with 1 added.
     */
    public void updateDate(int year, int month, int day) {
        if (selectedDateField != null) {
            selectedDateField.setText(Integer.toString(month + 1) + "/" + Integer.toString(day) + "/" + Integer.toString(year));

            if (selectedDateField == this.startDate) {
                startCalendar.set(Calendar.YEAR, year);
                startCalendar.set(Calendar.MONTH, month);
                startCalendar.set(Calendar.DAY_OF_MONTH, day);
            } else if (selectedDateField == this.endDate) {
                endCalendar.set(Calendar.YEAR, year);
                endCalendar.set(Calendar.MONTH, month);
                endCalendar.set(Calendar.DAY_OF_MONTH, day);
            }
            selectedDateField = null;
            populateTotal();
        }
    }

    /**
     * Date picker dialog that reports the chosen date back to the hosting activity through
     * updateDate.
     */
    public static class StartDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener, StartDateDialog {

        Context context;
        int startYear;
        int startMonth;
        int startDay;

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
            // the activity is a new one after a rotation
            context = getActivity();
            return new DatePickerDialog(context, this, startYear, startMonth, startDay);
        }
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            this.startYear = year;
            this.startMonth = monthOfYear;
            this.startDay = dayOfMonth;
            ((SignOff) context).updateDate(this.startYear, this.startMonth, this.startDay);
        }
    }

    public void onSelectName(View v) {
        if (this.adminsList != null) {

            popListDialog("Select your name:");

        } else {
            Globals.showAlert(context, "Empty", "The list is empty!");
        }
    }

    /**
     * Looks up the id of the chosen name at selectedAdminIndex; it returns an empty string if that
     * lookup fails.
     */
    private String getAdminId() {
        String ret = "";
        try {
            ret = adminsJson.getJSONObject(this.selectedAdminIndex).getString("id");
        } catch (JSONException jex) {
            jex.printStackTrace();
        }
        return ret;
    }

    /**
     * Builds "yyyy-MM-dd HH:mm:ss" from the calendar's date and the time text in the given view,
     * with ":00" for seconds. Month index 2 becomes "03" and day 7 becomes "07"; a time text of
     * "08:30" is five characters long, so zirofy leaves it as it is.
     */
    private String stringOutOfCalendar(Calendar c, TextView tm) {
        return Integer.toString(c.get(Calendar.YEAR)) + "-" +
        zirofy(Integer.toString(c.get(Calendar.MONTH) + 1)) + "-" +
        zirofy(Integer.toString(c.get(Calendar.DAY_OF_MONTH))) + " " +
        zirofy(tm.getText().toString()) + ":00";
    }

    //region helpers
    private String getPin() {
        EditText p1 = (EditText)findViewById(R.id.pin1);
        EditText p2 = (EditText)findViewById(R.id.pin2);
        EditText p3 = (EditText)findViewById(R.id.pin3);
        EditText p4 = (EditText)findViewById(R.id.pin4);

        // Joins the four PIN boxes in order, so the boxes "1", "2", "3", "4" give "1234".
        return p1.getText().toString() + p2.getText().toString() + p3.getText().toString() + p4.getText().toString();
    }

    /**
     * Parses a server timestamp in "yyyy-MM-dd HH:mm:ss" form and shows it as M/d/yyyy and HH:mm.
     */
    private void populateDateTime(TextView date, TextView time, String dateTimeString) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date inputDate = null;

        try {
            inputDate = inputFormat.parse(dateTimeString);
        } catch (ParseException pex) {
            Log.d("PARSE ERROR", pex.getMessage());
            pex.printStackTrace();
            // On a parse failure nothing is changed: the calendars, the hour and minute fields and
            // both views keep their earlier values.
            return;
        }

        cal.setTime(inputDate);

        // Replaces the calendar with a new instance rather than copying values into the old one;
        // any date view other than startDate updates endCalendar.
        if (date == startDate) {
            startCalendar = cal;
        } else {
            endCalendar = cal;
        }

        if (time == startTime) {
            startHour = cal.get(Calendar.HOUR_OF_DAY);
            startMinute = cal.get(Calendar.MINUTE);
        } else if (time == endTime) {
            endHour = cal.get(Calendar.HOUR_OF_DAY);
            endMinute = cal.get(Calendar.MINUTE);
        }

        int mnth = cal.get(Calendar.MONTH) + 1;
        date.setText(Integer.toString(mnth) + "/" + Integer.toString(cal.get(Calendar.DAY_OF_MONTH)) + "/" + Integer.toString(cal.get(Calendar.YEAR)));
        String hh = Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
        String mm = Integer.toString(cal.get(Calendar.MINUTE));
        time.setText(zirofy(hh) + ":" + zirofy(mm));
    }

    private void populateAdmins(JSONArray arr) {
        this.adminsJson = arr;
        // Names are copied in the same order as the JSON array, so a list position also indexes
        // adminsJson.
        this.adminsList = new String[this.adminsJson.length()];
        try {
            for (int i = 0; i < this.adminsJson.length(); i++) {
                this.adminsList[i] = this.adminsJson.getJSONObject(i).getString("name");
            }
        } catch (JSONException jex) {
            // A bad entry discards the whole list, which makes onSelectName report an empty list.
            this.adminsList = null;
            jex.printStackTrace();
        }
    }

    /**
     * Negative input is clamped to 0, and the result is also stored in breakMinutes; for example
     * 135 gives "02:15".
     */
    private String minutesToString(int mins) {
        if (mins < 0)
            mins = 0;
        int hh = mins / 60;
        int mm = mins - hh * 60;
        breakMinutes = mins;
        return zirofy(Integer.toString(hh)) + ":" + zirofy(Integer.toString(mm));
    }

    private String zirofy(String s) {
        Log.d("STR LENGTH", s + " " + Integer.toString(s.length()));
        // Pads only strings shorter than two characters, so "5" becomes "05" while "12" and longer
        // strings are returned unchanged.
        return s.length() < 2 ? "0" + s : s;
    }

    private void popListDialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setItems(adminsList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tapped position is stored first, and then the same index is used to
                        // show the chosen name from adminsJson.
                        selectedAdminIndex = which;
                        TextView name = (TextView) findViewById(R.id.name);
                        try {
                            name.setText(adminsJson.getJSONObject(selectedAdminIndex).getString("name"));
                        } catch (JSONException jex) {
                            jex.printStackTrace();
                        }
                    }
                })
                .show();
    }
    //endregion

}
