/*
 * Rescue prompt dialog with a 10-second auto-start countdown. onCreate builds the views and the
 * handler, and onStart schedules a runnable that ticks once per second and updates the button
 * text. When the count reaches zero, the runnable starts a video life rescue call (form
 * videoLifeRescue, sosType 2) and dismisses the dialog. Pressing the confirm button calls the
 * listener and dismisses instead. Every dismiss removes the pending tick and resets the count and
 * the text, so the dialog can be shown again from 10.
 */
package com.car.control.ecarrescue.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.car.control.R;
import com.car.control.ecarrescue.actions.RescueUtils;

public class RescueDialog extends Dialog implements View.OnClickListener {

	private Context  context;  
	private ImageView backgroundView;
	private ImageButton  closeButton;
	private Button   determineButton;
	
	
	

	private String  title;

	private DetermineListener listener;  
	private Handler handler;
	
	/**
	 * Counts the seconds left before the call starts automatically. It is reset to 10 on dismiss
	 * and when it reaches zero.
	 */
	private int countdown = 10;
	private String form = "videoLifeRescue";
	private int sosType = 2;
	private String sosReqType = "0";
	
 
	public RescueDialog (Context context,int theme){
		super(context, theme);
		this.context = context;
		setCanceledOnTouchOutside(false);
	}

	public void setListener(DetermineListener listener) {
		this.listener = listener;
	}

	public interface DetermineListener{
		public void onDetermine();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题
		setContentView(R.layout.dialog_activity_home);
		
		backgroundView =  (ImageView)findViewById(R.id.push_background_iv);
		closeButton = (ImageButton)findViewById(R.id.push_dialog_close_ibtn);
		determineButton = (Button)findViewById(R.id.push_dialog_determine_btn);
		closeButton.setOnClickListener(this);
		determineButton.setOnClickListener(this);
		
		setBackgroundImage(R.drawable.notice_customer_busy);
		setDetermineText("发起救援求助（10s）");
		
		// The handler is created here, and onStart uses it. This relies on Dialog running onCreate
		// before onStart on the first show.
		handler = new Handler();
	}
	
	public void setBackgroundImage(int resId) {
		Drawable drawable = context.getResources().getDrawable(resId);
		backgroundView.setBackgroundDrawable(drawable);
	}

	public void setDetermineText(String text) {
		title=text;
		determineButton.setText(text);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// The handler is null if the dialog is dismissed before it was ever created, and then
		// there is nothing to cancel or reset.
		if(handler != null) {
			handler.removeCallbacks(countdownRunnable);
			countdown = 10;
			setDetermineText("发起救援求助（10s）");
		}
	}

	@Override
	protected void onStart() {  
		super.onStart();  
		// The first tick fires one second after the dialog appears.
		handler.postDelayed(countdownRunnable, 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.push_dialog_close_ibtn:
			dismiss();
			break;
		case R.id.push_dialog_determine_btn :
			// setListener must be called before this button can be pressed.
			listener.onDetermine();
			dismiss();
			break;
		default:
			break;
		}
	}
	
	Runnable countdownRunnable = new Runnable(){
		public void run() {
			// For example, the first tick turns 10 into 9 and shows 9s. The tenth tick reaches 0
			// and starts the call.
			countdown--;
			StringBuilder sb = new StringBuilder();
			sb.append(countdown);
			determineButton.setText("发起救援救助".concat("（").concat(sb.toString()).concat("s）"));
			if(countdown == 0){
				// The count is reset before dismiss, which resets it again. The tick is not
				// re-posted, so the countdown ends here.
				countdown = 10;
				
				form = "videoLifeRescue";
				sosType = 2;
				RescueUtils.startEcarCallActivity(context, form, sosType, sosReqType);
				dismiss();
			}else{
				handler.postDelayed(this, 1000);
			}
		}
	};
}
