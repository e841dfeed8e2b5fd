package com.melnono.tabs;

import android.app.DialogFragment;
import android.content.Context;

public interface Jebacina {
	public DialogFragment setJebacina(Context ctx, int ndvp, int title, int text); 
}
