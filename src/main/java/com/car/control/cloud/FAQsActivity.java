/*
 * Static page that shows a layout and styles the action bar with a centred title and an up
 * indicator labelled with the settings page.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import com.car.control.BaseActivity;
import com.car.control.R;

/**
 * The frequently asked questions about binding and using a device, opened from the settings page
 * and from the empty device list.
 */
public class FAQsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faqs);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
			setActionBarMidtitleAndUpIndicator(this, getString(R.string.faqs), getString(R.string.setting_fragment));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Goes through onBackPressed so that up behaves like the back key. Every item is
			// reported as handled, including ones other than home.
			onBackPressed();
		}
		return true;
	}
}
