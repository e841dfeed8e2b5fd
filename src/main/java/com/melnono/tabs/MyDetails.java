/*
 * Loads the user's profile from the server and shows it in read-only text views, with skills and
 * qualifications shown as list dialogs. GetRequest runs on create and again on every restart,
 * keeps the raw reply in json and maps its "profile" object through ProfileModel. Skill and
 * qualification ids are turned into names by indexing EditDetails.sList and EditDetails.qList.
 * onEdit hands the raw reply to EditDetails only after a load has succeeded, and the reload on
 * restart refreshes the screen when the user comes back from another activity.
 */
package com.melnono.tabs;

import android.app.Activity;
import android.app.AlertDialog;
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

public class MyDetails extends Activity {
    private TextView nurseId;
    private TextView name;
    private TextView dateBirth;
    private TextView address;
    private TextView postcode;
    private TextView insurance;
    private TextView email;
    private TextView mobile;
    private TextView home;
    private List<Integer> curr;
    RelativeLayout progress;
    private Context context;

    private List mSelectedItems;

    /**
     * Stays empty until a reply with status "true" arrives; onEdit uses the empty value to refuse
     * editing before then.
     */
    private String json = "";
    /**
     * Placeholder shown by onSkills until a profile with skills is loaded.
     */
    private String[] sList = new String[]{"No Skills selected"};
    private String[] qList = new String[]{"No Qualifications selected"};

    private boolean isSkills = false;

    /**
     * Ids from the profile; each one is an index into the matching EditDetails name array.
     */
    private ArrayList<Integer> selectedQ = new ArrayList<Integer>();
    private ArrayList<Integer> selectedS = new ArrayList<Integer>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_details);

        context = this;

        nurseId = (TextView) findViewById(R.id.nurse_id);
        name = (TextView) findViewById(R.id.name);
        dateBirth = (TextView) findViewById(R.id.date_of_birth);
        insurance = (TextView) findViewById(R.id.insurance_number);
        email = (TextView) findViewById(R.id.email);
        mobile = (TextView) findViewById(R.id.mobile);
        home = (TextView) findViewById(R.id.home_phone);
        address = (TextView) findViewById(R.id.address);
        postcode = (TextView) findViewById(R.id.postcode);

        // Its touch listener consumes every touch so the screen cannot be used while a request
        // runs; onRestart makes it visible again before reloading.
        progress = (RelativeLayout) findViewById(R.id.progressTop);

        progress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        GetRequest req = new GetRequest();
        req.execute();
    }

    /**
     * Reloads on every restart so values changed elsewhere appear when the user returns.
     */
    protected void onRestart() {
        super.onRestart();

        this.progress.setVisibility(View.VISIBLE);

        GetRequest req = new GetRequest();
        req.execute();

    }

    /**
     * Posts the login id and token to the check endpoint and returns the "profile" object only
     * when "status" is "true", otherwise null after logging the error.
     */
    private class GetRequest extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject retJSON = null;
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(Globals.URL + "/api/check");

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
                    JSONObject ret = new JSONObject(returnedStr);
                    if (ret.getString("status").equals("true")) {
                        // Keeps the whole reply string, not just the profile, because onEdit
                        // passes it on to EditDetails.
                        json = returnedStr;
                        retJSON = ret.getJSONObject("profile");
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

            return retJSON;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);

            removePreloader();
            // Null covers network failure, a reply that is not JSON and a status other than
            // "true".
            if (json == null) {
                Globals.showAlert(context, "Error occurred! Please check your internet connection and try again.", "Error!");
            } else {

                ProfileModel profile = new ProfileModel(json);

                nurseId.setText(profile.getNurseID());
                name.setText(profile.getName());
                address.setText(profile.getAddress());
                insurance.setText(profile.getInsurance());
                mobile.setText(profile.getMobile());
                home.setText(profile.getHome());
                email.setText(profile.getEmail());
                postcode.setText(profile.getPostcode());
                dateBirth.setText(profile.getDate());

                selectedQ = profile.getQualifications();
                selectedS = profile.getSkills();

                // an empty list shows its placeholder again, not the names it had before
                if (selectedQ.size() > 0)
                    qList = new String[selectedQ.size()];
                else
                    qList = new String[]{"No Qualifications selected"};
                if (selectedS.size() > 0)
                    sList = new String[selectedS.size()];
                else
                    sList = new String[]{"No Skills selected"};

                // Each id picks a name by position; skill ids [2, 0] give the names at positions 2
                // and then 0 of EditDetails.sList.
                for (int i = 0; i < selectedS.size(); i++)
                    sList[i] = EditDetails.sList[selectedS.get(i)];
                for (int i = 0; i < selectedQ.size(); i++)
                    qList[i] = EditDetails.qList[selectedQ.get(i)];
            }
        }
    }

    /**
     * Does nothing before the first successful load; after that it passes the last good reply,
     * even if a later reload has failed.
     */
    public void onEdit(View v) {
        if (!(json.equals(""))) {
        	
        	Intent intent = new Intent(this, EditDetails.class);
            intent.putExtra("json", json);
            startActivity(intent);
        }
    }

    public void onBack(View v) {
        finish();
    }

    public void onHelp(View v) {
        Intent intent = new Intent(this, Help.class);

        intent.putExtra("index", 1);

        startActivity(intent);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_details, menu);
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

    public void removePreloader() {
        progress.setVisibility(View.GONE);
    }

    /**
     * Records which list is shown and opens it under the "Skills" title.
     */
    public void onSkills(View v) {
        isSkills = true;
        popListDialog("Skills", sList);
    }

    public void onQualifications(View v) {
        isSkills = false;
        popListDialog("Qualifications", qList);
    }

    /**
     * The items have no click listener, so tapping one only dismisses the dialog; both buttons
     * also just dismiss it.
     */
    private void popListDialog(String title, String[] list) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setItems(list, null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }
}
