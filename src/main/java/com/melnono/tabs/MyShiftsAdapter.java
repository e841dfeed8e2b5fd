/*
 * Adapts an array of MyShiftsModel to a list, drawing each row as the shift's date and reference
 * id in one text view and reusing recycled rows.
 */
package com.melnono.tabs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

//Array adapter which initilises the listview

	public class MyShiftsAdapter extends ArrayAdapter {
		/**
		 * Field initializers run after the super constructor, so getContext() already returns the
		 * context passed in.
		 */
		private LayoutInflater theInflater = LayoutInflater.from(getContext());
		MyShiftsModel[] lista;

		public MyShiftsAdapter(Context context, MyShiftsModel[] resource) {
			super(context, R.layout.row_listview_my_shifts, resource);
			lista = resource;
		}

		//This is the array adapter for dynamically inflating population of the listview
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = theInflater.inflate(
						R.layout.row_listview_my_shifts, parent,
						false);
			}
			else {
				view = convertView;
			}

			TextView hospital = (TextView) view
					.findViewById(R.id.hospital_name_my_shifts);		
			// For example, date "Mon" and reference "R7" display as "Mon: R7".
			hospital.setText(lista[position].getDate()+": "+lista[position].getReferenceId());
			return view;
		}
	}
