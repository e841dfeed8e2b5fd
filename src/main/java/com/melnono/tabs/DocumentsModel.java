/*
 * Holds the text fields of one document record, each starting as an empty string, and can fill
 * them from a JSON object.
 */
package com.melnono.tabs;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentsModel {
	public String title;
	public String id;
	public String expiry;
	public String submitted;
	public String approved;
	
	public DocumentsModel() {
		this.title = "";
		this.id = "";
		this.expiry = "";
		this.submitted = "";
		this.approved = "";
	}
	
	public DocumentsModel(JSONObject object) {
		this.title = "";
		this.id = "";
		this.expiry = "";
		this.submitted = "";
		this.approved = "";
		
		// Keys are read in the order id, title, expiry, submitted, approved. getString throws for
		// a missing key, so the first missing key leaves that field and every later one empty.
		try {
			
			if (object.getString("id") != null)
				this.id = object.getString("id");
			if (object.getString("title") != null)
				this.title = object.getString("title");
			if (object.getString("expiry") != null)
				this.expiry = object.getString("expiry");
			if (object.getString("submitted") != null)
				this.submitted = object.getString("submitted");
			if (object.getString("approved") != null)
				this.approved = object.getString("approved");
			
		} catch (JSONException e) {}
	}
	

}
