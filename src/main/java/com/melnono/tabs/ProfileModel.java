/*
 * Builds a nurse profile from a JSON object, keeping empty strings wherever a field is JSON null.
 * Skills and qualifications arrive as comma-separated numbers and are stored one lower, and
 * arr2str turns such a list back into the one-based comma string.
 */
package com.melnono.tabs;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileModel {
	
	private String ID = "",
				   nurse_id = "",
				   name = "",
				   mobile = "",
				   home = "",
				   address = "",
				   date = "",
				   insurance = "",
				   email = "",
				   certificates = "",
				   band = "",
				   postcode = "";
	private ArrayList<Integer> qualifications = new ArrayList<Integer>(),
							   skills = new ArrayList<Integer>();

	public String getID() {
		return ID;
	}

	public String getNurseID() {
		return nurse_id;
	}
	
	public String getName(){
		return name;
	}
	
	public String getMobile(){
		return mobile;
	}
	
	public String getHome(){
		return home;
	}
	
	public String getAddress(){
		return address;
	}
	
	public String getDate(){
		return date;
	}
	
	public String getInsurance(){
		return insurance;
	}
	
	public String getEmail(){
		return email;
	}
	
	public String getCertificates(){
		return certificates;
	}
	
	public String getPostcode(){
		return postcode;
	}
	
	public ArrayList<Integer> getQualifications(){
		return qualifications;
	}
	
	public ArrayList<Integer> getSkills(){
		return skills;
	}

	public ProfileModel(JSONObject json) {
		try {
			// getString renders a JSON null as the text "null", so that value keeps the empty
			// default. Any missing key throws, and the catch below then leaves that field and
			// every later one at its default. Note that "phone" fills home and "dob" fills date.
			if(!json.getString("user_id").equals("null")) {
				this.ID = json.getString("user_id");
			}
			if(!json.getString("id").equals("null")) {
				this.nurse_id = json.getString("id");
			}
			if(!json.getString("name").equals("null")) {
				this.name = json.getString("name");
			}
			if(!json.getString("phone").equals("null")) {
				this.home = json.getString("phone");
			}
			if(!json.getString("mobile").equals("null")) {
				this.mobile = json.getString("mobile");
			}
			if(!json.getString("email").equals("null")) {
				this.email = json.getString("email");
			}
			if(!json.getString("address").equals("null")) {
				this.address = json.getString("address");
			}
			if(!json.getString("insurance_no").equals("null")) {
				this.insurance = json.getString("insurance_no");
			}
			if(!json.getString("band").equals("null")) {
				this.band = json.getString("band");
			}
			if(!json.getString("postal_code").equals("null")) {
				this.postcode = json.getString("postal_code");
			}
			if(!json.getString("dob").equals("null")) {
				this.date = json.getString("dob");
			}
			// An empty string leaves the list empty; otherwise each entry must parse as an integer
			// and is stored one lower, so "1,3" becomes [0, 2]. A NumberFormatException is not
			// caught here and leaves the constructor.
			if(!json.getString("skills").equals("")) {
				this.skills = new ArrayList<Integer>();
				String[] arr = json.getString("skills").split(",");
				for (int i = 0; i < arr.length; i++){
					this.skills.add(Integer.parseInt(arr[i])-1);
				}
			}
			if(!json.getString("qualifications").equals("")) {
				this.qualifications = new ArrayList<Integer>();
				String[] arr = json.getString("qualifications").split(",");
				for (int i = 0; i < arr.length; i++){
					this.qualifications.add(Integer.parseInt(arr[i])-1);
				}
			}
		} catch (JSONException e) {
			Log.d("PROFILE MODEL","json exception");
		}
	}
	
	public String getBand(){
		return band;
	}
	
	/**
	 * Adds one back to each value and joins with commas, so [0, 2] gives "1,3", and an empty list
	 * gives "".
	 */
	public static String arr2str(ArrayList<Integer> arr){
		String ret = "";
		for (int i = 0; i < arr.size(); i++){
			ret += Integer.toString(arr.get(i) + 1);
			if (i+1 != arr.size())
				ret += ",";
		}
		return ret;
	}
}
