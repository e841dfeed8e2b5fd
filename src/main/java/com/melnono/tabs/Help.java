/*
 * Shows the entry of the help string array chosen by the "index" extra (0 when absent) in
 * help_text.
 */
package com.melnono.tabs;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class Help extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		String[] texts = getResources().getStringArray(R.array.help);
		((TextView) findViewById(R.id.help_text)).setText(texts[getIntent().getIntExtra("index", 0)]);
	}
}
