package com.evdetor.girlsskinsforminecraft.crash;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evdetor.girlsskinsforminecraft.R;

/**
 * Shows the report text that CrashHandler passed in the "error" extra and closes when the close
 * button is pressed. It must be started with extras, because getExtras() is dereferenced directly.
 */
public class CrashReportActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crash_report);

		TextView textView = findViewById(R.id.txtInfo);
		View btnClose = findViewById(R.id.btnClose);

		textView.setText(getIntent().getExtras().getString("error"));

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
