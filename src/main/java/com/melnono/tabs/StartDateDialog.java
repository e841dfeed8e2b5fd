package com.melnono.tabs;

import android.app.DialogFragment;
import android.content.Context;

/**
 * Lets a screen supply the dialog that picks a start date, seeded with the given day.
 */
public interface StartDateDialog {
	public DialogFragment setStartDate(Context ctx, int year, int month, int day); 
}
