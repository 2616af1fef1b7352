/*
 * Displays a success or failure message chosen by a boolean extra and closes itself when the
 * button is pressed.
 */
package com.car.control.cloud;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.car.control.R;

/**
 * Shows the outcome of a payment: the "payResult" extra is true when the order was paid. The
 * button closes the page and returns to the order.
 */
public class PayResultActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result_layout);

		// A missing extra reads as false, so the failure text is shown.
		boolean paid = getIntent().getBooleanExtra("payResult", false);
		TextView resultText = (TextView) findViewById(R.id.tv_pay_result);
		resultText.setText(paid ? R.string.pay_result_success : R.string.pay_result_failed);
		findViewById(R.id.tv_pay_result_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only closes this activity; the outcome is not passed back to the caller.
		finish();
	}
}
