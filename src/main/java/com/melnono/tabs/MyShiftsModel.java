/*
 * Holds the four string fields of one shift element from the shift list response.
 */
package com.melnono.tabs;

//each model object will represent a single item in the listview

	public class MyShiftsModel {
		String id;
		String referenceId;
		String shiftId;
		String date;
		public String getDate() {
			return date;
		}

		/**
		 * The argument order is id, shift_id, reference_id, date, which differs from the field
		 * order, so callers must pass them in this order.
		 */
		public MyShiftsModel(String id, String shift_id, String reference_id, String _date) {
			this.id = id;
			this.referenceId = reference_id;
			this.shiftId = shift_id;
			this.date = _date;
		}
		
		public String getId() {
			return id;
		}
		
		public void setId(String id) {
			this.id = id;
		}

		public String getReferenceId() {
			return referenceId;
		}

		public String getShiftId() {
			return shiftId;
		}

		public void setShiftId(String shiftId) {
			this.shiftId = shiftId;
		}
	}
