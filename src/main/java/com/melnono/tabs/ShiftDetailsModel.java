/*
 * Holds one shift's fields as strings, set once by the constructor and read through getters; only
 * the rate is reshaped, being split on commas when read.
 */
package com.melnono.tabs;

// A booked shift as /api/shift/details gives it
public class ShiftDetailsModel {
	private String id, status, hospital, date, time, timeTotal, ward, contactPerson, note, rate, signedOff;

	public ShiftDetailsModel(String id, String status, String hospital, String date, String time, String timeTotal,
			String ward, String contactPerson, String note, String rate, String signedOff) {
		this.id = id;
		this.status = status;
		this.hospital = hospital;
		this.date = date;
		this.time = time;
		this.timeTotal = timeTotal;
		this.ward = ward;
		this.contactPerson = contactPerson;
		this.note = note;
		this.rate = rate;
		this.signedOff = signedOff;
	}

	public String getHospital() {
		return hospital;
	}

	public String getDate() {
		return date;
	}

	public String getTime() {
		return time;
	}

	public String getWard() {
		return ward;
	}

	public String getContactPerson() {
		return contactPerson;
	}

	public String getNote() {
		return note;
	}

	// day, Saturday/night and Sunday/bank holiday rates
	public String[] getRate() {
		// Each call splits anew and returns a fresh array; for example "12,15,18" gives three
		// entries, a value without commas gives one, and a null rate throws NullPointerException.
		return rate.split(",");
	}

	public String getSigned_off() {
		return signedOff;
	}
}
