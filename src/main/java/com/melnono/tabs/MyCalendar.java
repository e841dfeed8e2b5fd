/*
 * Shows a month grid of day cells, colours each day by an availability status fetched from the
 * server, and lets the user set a status for a tapped day. onCreate collects each cell's TextView
 * and ImageView from six row layouts into two parallel lists indexed by grid position, starts
 * CalendarRequest and draws the current month with setCalendar. The shared calendar field stays on
 * the first day of the shown month, and calendarStartIndex is that day's grid position; onLeft and
 * onRight move both and redraw. Tapping a day stores its grid index in tapedIndex and opens the
 * popup, whose options post a status through AvailabilityRequest, which recolours the cell and
 * updates fetchedCalendar so later redraws keep it.
 */
package com.melnono.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCalendar extends Activity {

    private Calendar calendar;
    private int calendarStartIndex;
    private LinearLayout option1, option2, option3;
    /**
     * Colour for each status id, indexed directly by populateCell; index 0 is white and is used
     * for blank and unmarked days, so any status_id applied to a cell must lie in 0..5.
     */
    private int[] types = new int[]{Color.rgb(255, 255, 255), Color.rgb(0, 85, 34), Color.rgb(231, 126, 104), Color.rgb(240, 173, 78), Color.rgb(123, 125, 140), Color.rgb(89, 89, 151)};
    private TextView dayTxt;
    private RelativeLayout popup;
    private ArrayList<RelativeLayout> cells;
    private ArrayList<TextView> cellsTxt;
    private ArrayList<ImageView> cellsImg;
    /**
     * Indexed by Calendar.MONTH, which is zero-based, so January is position 0.
     */
    private String[] months = new String[]{"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
    /**
     * Rows with a "date" in yyyy-MM-dd form and a "status_id"; stays null until CalendarRequest
     * succeeds or AvailabilityRequest first succeeds.
     */
    JSONArray fetchedCalendar = null;
    /**
     * Grid position of the last tapped day; AvailabilityRequest reads it both while sending and
     * when recolouring, so it must not change while a request is running.
     */
    private int tapedIndex;
    private Context context;
    RelativeLayout progress;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_calendar);

        context = this;

        // The overlay is shown while the initial fetch runs; its touch listener returns true to
        // consume every touch, so the grid beneath cannot be tapped until removePreloader hides
        // it.
        this.progress = (RelativeLayout) findViewById(R.id.progressTop);
        this.progress.setVisibility(View.VISIBLE);
        this.progress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        popup = (RelativeLayout) findViewById(R.id.popup);
        popup.setVisibility(View.GONE);

        option1 = (LinearLayout) findViewById(R.id.option1);
        option2 = (LinearLayout) findViewById(R.id.option2);
        option3 = (LinearLayout) findViewById(R.id.option3);

        option1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mark(1);
            }
        });

        option2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mark(2);
            }
        });

        option3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mark(3);
            }
        });

        dayTxt = (TextView) findViewById(R.id.month);
        cellsImg = new ArrayList<ImageView>();
        cellsTxt = new ArrayList<TextView>();
        final ArrayList<LinearLayout> rows = new ArrayList<LinearLayout>();
        rows.add((LinearLayout) findViewById(R.id.row1));
        rows.add((LinearLayout) findViewById(R.id.row2));
        rows.add((LinearLayout) findViewById(R.id.row3));
        rows.add((LinearLayout) findViewById(R.id.row4));
        rows.add((LinearLayout) findViewById(R.id.row5));
        rows.add((LinearLayout) findViewById(R.id.row6));

        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        // Moving to day 1 of the current month lets DAY_OF_WEEK report the weekday the month
        // starts on.
        cal.set(Calendar.YEAR, today.get(Calendar.YEAR));
        cal.set(Calendar.MONTH, today.get(Calendar.MONTH));
        cal.set(Calendar.DAY_OF_MONTH, 1);

        calendar = cal;
        // DAY_OF_WEEK counts Sunday as 1, so subtracting one gives a column 0..6 with Sunday
        // first; a month starting on Wednesday (4) gets index 3, leaving cells 0 to 2 blank.
        calendarStartIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;



        date = new Date();
        // Cells are appended row by row, left to right, so a list index equals the grid position
        // that setCalendar and populateCalendar compute.
        for (int i = 0; i < rows.size(); i++) {
            LinearLayout row = rows.get(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                RelativeLayout cell = (RelativeLayout) row.getChildAt(j);

                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        onCellClick((RelativeLayout) v);
                    }
                });

                // Child 0 is taken as the day label and child 1 as the status image; adding both
                // for every cell keeps the two lists in step.
                cellsTxt.add((TextView) cell.getChildAt(0));

                cellsImg.add((ImageView) cell.getChildAt(1));
            }
        }
        // Logs how many milliseconds the cell setup loop took.
        Log.d("DELTA", Long.toString(new Date().getTime() - date.getTime()));
        // The fetch runs in the background, so setCalendar draws numbered but uncoloured days
        // first and CalendarRequest.onPostExecute colours them when the reply arrives.
        CalendarRequest cr = new CalendarRequest();
        cr.execute();
        setCalendar();
    }

    /**
     * Finds the tapped cell's grid index by comparing its label with the stored TextViews by
     * reference; blank padding cells are ignored, and the popup opens only when a match is found.
     */
    private void onCellClick(RelativeLayout v) {

        TextView label = (TextView) v.getChildAt(0);

        if (label.getText().toString().equals("")) {
            return;
        }

        int curr = 0;

        if (cellsTxt.size() == 0) {
            return;
        }
        
        boolean cond = true;
        while (cond && curr<cellsTxt.size()) {

            if (label == cellsTxt.get(curr)) {
                cond = false;
            }
            
            else{
                curr++;
            }
        }

        if (!cond) {
        	
        	tapedIndex = curr;

            // Day, 1-based month and year, each followed by a dot and without zero padding; day 7
            // of March gives "7.3." then the year and a dot.
            String date = cellsTxt.get(tapedIndex).getText().toString() + "." + Integer.toString(calendar.get(Calendar.MONTH)+1) + "." + Integer.toString(calendar.get(Calendar.YEAR)) + ".";

            TextView popupDate = (TextView) findViewById(R.id.dan);
            popupDate.setText(date);

            popup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes a View so it can act as a click handler, and only delegates to the private version.
     */
    public void removePopup(View v) {
        removePopup();
    }

    private void removePopup() {
        popup.setVisibility(View.GONE);
    }

    /**
     * The option number 1 to 3 is sent as the status and, on success, becomes the index into types
     * used to recolour the cell; the overlay blocks taps until onPostExecute removes it.
     */
    private void mark(int option) {

        AvailabilityRequest ar = new AvailabilityRequest();
        ar.execute(Integer.toString(option));
        this.progress.setVisibility(View.VISIBLE);
    }

    private void setCalendar() {
        // Number of days in the shown month, 28 to 31.
        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        Log.d("MAXDAYS", Integer.toString(maxDays));
        dayTxt.setText(months[(calendar.get(Calendar.MONTH))] + " " + Integer.toString(calendar.get(Calendar.YEAR)));

        int currday = 1;
        // Cells before the start index and past the last day are blanked with status 0, and the
        // rest are numbered in order; with start index 3 and 30 days, cells 3 to 32 get 1 to 30.
        for (int i = 0; i < cellsTxt.size(); i++) {
            if (i < calendarStartIndex || currday > maxDays)
                populateCell(i, 0, "");
            else
                populateCell(i, 0, Integer.toString(currday++));

        }

        LinearLayout lastRow = (LinearLayout) findViewById(R.id.row6);
        // 35 cells fill five rows, so the sixth row is shown only when the month spills past them;
        // a start index of 5 with 31 days gives 36 and needs it.
        if ((calendarStartIndex + maxDays) > 35) lastRow.setVisibility(View.VISIBLE);
        else lastRow.setVisibility(View.GONE);
        // Reapplies the fetched statuses, because the loop above reset every cell to white.
        populateCalendar();
    }

    /**
     * For each fetched entry in the shown month, the grid position is start index plus day minus
     * one; with start index 3, day 10 lands on cell 12. One catch wraps the whole loop, so a
     * malformed entry stops the pass and only the entries before it are coloured.
     */
    public void populateCalendar() {
        if (fetchedCalendar != null) {
            try {

                for (int i = 0; i < fetchedCalendar.length(); i++) { 
                	
                    JSONObject obj = fetchedCalendar.getJSONObject(i);
                    
                    String inputStringDate = obj.getString("date");
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date inputDate = inputFormat.parse(inputStringDate);
                    
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(inputDate);
                    
                    // Entries from other months are skipped and are reached again when onLeft or
                    // onRight moves to their month.
                    if (cal.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && cal.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)){
                        populateCell(calendarStartIndex + cal.get(Calendar.DAY_OF_MONTH) - 1, obj.getInt("status_id"), Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            } catch (ParseException exe) {
                exe.printStackTrace();
            }
        }
    }

    /**
     * Adding a month to day 1 stays on day 1, so the start index can be recomputed directly before
     * redrawing.
     */
    public void onLeft(View v) {
        calendar.add(Calendar.MONTH, -1);
        calendarStartIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        setCalendar();
    }

    public void onRight(View v) {
        calendar.add(Calendar.MONTH, 1);
        calendarStartIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        setCalendar();
    }

    private void populateCell(int index, int status, String day) {
        cellsTxt.get(index).setText(day);
        cellsImg.get(index).setColorFilter(types[status]);
    }

    /**
     * Posts the nurse id, the tapped date and the chosen status, and returns the status string on
     * success or "-1" on any failure.
     */
    private class AvailabilityRequest extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String retStr = "-1";
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(Globals.URL + "/api/shift/availability");

            // Year, 1-based month and the tapped cell's label joined by dashes without zero
            // padding; day 7 of March gives the year followed by "-3-7".
            String date = Integer.toString((calendar.get(Calendar.YEAR))) +  "-" + Integer.toString(calendar.get(Calendar.MONTH)+1) + "-" + cellsTxt.get(tapedIndex).getText().toString();

            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
            nameValuePair.add(new BasicNameValuePair("nurse_id", Globals.nurse_id));
            nameValuePair.add(new BasicNameValuePair("date", date)); 
            Log.d("STATUS", params[0]);
            nameValuePair.add(new BasicNameValuePair("status", params[0]));

            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
                // Reuses the shared cookie store so the session carries over, and stores it back
                // after the response.
                if (Globals.cookies != null)
                    httpClient.setCookieStore(Globals.cookies);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Making HTTP Request
            try {
                HttpResponse response = httpClient.execute(httpPost);
                Globals.cookies = httpClient.getCookieStore();
                // writing response to log
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    String returnedStr = EntityUtils.toString(entity);
                    Log.d("RET", returnedStr);
                    JSONObject json = new JSONObject(returnedStr);
                    // Only a "status" of "success" counts; any other reply leaves the result at
                    // "-1".
                    if (json.getString("status").equals("success")) {
                        retStr = params[0];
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

            return retStr;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            removePreloader();
            // "-1" decodes as negative and shows an alert; otherwise the string is the status
            // index.
            if (Integer.decode(s) < 0) {
                Globals.showAlert(context, "Error occurred!", "Error!");
            } else {
                popup.setVisibility(View.GONE);



                // Recolours the tapped cell right away instead of redrawing the whole grid.
                cellsImg.get(tapedIndex).setColorFilter(types[Integer.decode(s)]);
                boolean existingStatus = false;

                // the calendar fetch may have failed; start with an empty list then
                if (fetchedCalendar == null) {
                    fetchedCalendar = new JSONArray();
                }

                try {

                    // Looks for an entry for the same day in the shown month and overwrites its
                    // status_id; if none is found, a new entry is appended below with the date
                    // string that was sent.
                    for (int i = 0; i < fetchedCalendar.length(); i++) { 

                        JSONObject obj = fetchedCalendar.getJSONObject(i);
                        
                        String inputStringDate = obj.getString("date");
                        

                        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Date inputDate = inputFormat.parse(inputStringDate);
                        
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(inputDate);
                        
                        if (cal.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && cal.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)){
                        	
                            int currday = Integer.decode(cellsTxt.get(tapedIndex).getText().toString());
                            if(currday == cal.get(Calendar.DAY_OF_MONTH)){
                                obj.put("status_id", Integer.decode(s));
                                existingStatus = true;
                            }
                        }
                    }
                    
                    if (!existingStatus) {
                        JSONObject obj = new JSONObject();
                        obj.put("date", Integer.toString(calendar.get(Calendar.YEAR)) + "-" + Integer.toString(calendar.get(Calendar.MONTH)+1) + "-" + cellsTxt.get(tapedIndex).getText().toString());
                        obj.put("nurse_id", Globals.nurse_id);
                        obj.put("id", "/");
                        obj.put("status_id", Integer.decode(s));
                        fetchedCalendar.put(obj);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                } catch (ParseException exe) {
                    exe.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts the login id and token and expects a JSON array of day statuses; returns null on any
     * network, encoding or parse failure.
     */
    private class CalendarRequest extends AsyncTask<Void, Void, JSONArray> {
        @Override
        protected JSONArray doInBackground(Void... params) {
            JSONArray retJson = null;
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(Globals.URL + "/api/shift/calendar");

            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
            nameValuePair.add(new BasicNameValuePair("id", Globals.login_id));
            nameValuePair.add(new BasicNameValuePair("token", Globals.token));

            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
                if (Globals.cookies != null)
                    httpClient.setCookieStore(Globals.cookies);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Making HTTP Request
            try {
                HttpResponse response = httpClient.execute(httpPost);
                Globals.cookies = httpClient.getCookieStore();
                // writing response to log
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    String returnedStr = EntityUtils.toString(entity);
                    Log.d("RET", returnedStr);
                    retJson = new JSONArray(returnedStr);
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

            return retJson;
        }

        @Override
        protected void onPostExecute(JSONArray s) {
            super.onPostExecute(s);

            removePreloader();
            // On failure, fetchedCalendar keeps its earlier value and the grid stays uncoloured.
            if (s == null) {
                Globals.showAlert(context, "Error occurred!", "Error!");
            } else {
                fetchedCalendar = s;
                populateCalendar();
            }
        }
    }


    /**
     * Back first closes an open popup and leaves the activity only when no popup is showing.
     */
    public void onBack(View v) {

        if (popup.getVisibility() == View.VISIBLE)
            popup.setVisibility(View.GONE);

        else finish();
    }

    public void onHelp(View v) {

        Intent intent = new Intent(this, Help.class);

        intent.putExtra("index", 4);

        startActivity(intent);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_calendar, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both request tasks call this whether or not they succeeded, so the touch-blocking overlay is
     * always removed.
     */
    public void removePreloader() {
        progress.setVisibility(View.GONE);
    }
}
