/*
 * Shows the activity_gaode_notice layout. Its OK button stores true under "isGaodeShow" through
 * SharedPrefsUtil and then closes the activity, so only confirming records the flag.
 */
package com.car.control;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.car.control.util.SharedPrefsUtil;

/**
 * The map-data notice shown once after the first login. Confirming it sets "isGaodeShow", which
 * LoginActivity reads to skip it from then on.
 */
public class GaodeNoticeActiivty extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gaode_notice);
		findViewById(R.id.gaode_notice_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPrefsUtil.put(GaodeNoticeActiivty.this, "isGaodeShow", true);
				finish();
			}
		});
	}
}
