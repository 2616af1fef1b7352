/*
 * Builds the settings screen inside a cloud view; every constructor ends in initViews, which
 * inflates the layout and wires each row. Two rows open list dialogs backed by SettingAdapter,
 * which checks the row whose text equals the current choice. Picking a row updates the summary
 * text and the adapter, stores the choice, then dismisses the dialog. The other rows start
 * activities, trigger an upgrade check, reset first-run hints or toggle a stored flag, all through
 * the default SharedPreferences. Dialogs and adapters are kept in fields because the click
 * listeners reach them after initViews returns.
 */
package com.car.control.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.car.control.CarControlActivity;
import com.car.control.R;
import com.car.control.util.UpgradeManager;

import java.util.ArrayList;
import java.util.List;

public class SettingView extends BaseCloudView {
	private String tag = "S";
	private SettingAdapter mapAdapter;
	private TextView mapValue,mapTip;
	private Dialog mapDialog;
	
	private SettingAdapter cameraAdapter;
	private TextView cameraValue;
	private Dialog cameraDialog;

	/**
	 * Single-choice adapter for the setting dialogs. The selection is held as a display string
	 * rather than a position, so getView compares text and rows with equal text would all show
	 * checked.
	 */
	class SettingAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<String> items;
		private Context context;
		private String selectedItem;

		SettingAdapter(List<String> items, Context context, String selected) {
			this.items = items;
			this.context = context;
			this.selectedItem = selected;
			inflater = LayoutInflater.from(this.context);
		}
		
		/**
		 * Must be called after a choice so the check marks are redrawn; notifyDataSetChanged makes
		 * the ListView rebind every visible row against the new selectedItem.
		 */
		public void setSelectedItem(String item) {
			this.selectedItem = item;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses recycled rows: the ViewHolder stored in the row's tag avoids repeated
			// findViewById calls. The check box is set on every bind, so a recycled row never
			// keeps an old check mark.
			String item = items.get(position);
			if (convertView == null) {
				// Inflated without a parent, so layout params on the row layout's root element are
				// not applied.
				convertView = inflater.inflate(R.layout.setting_item, null);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.setting_name);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.setting_checkbox);
				convertView.setTag(holder);
			}
			holder.nameView.setText(item);
			holder.checkBox.setChecked(item.equals(selectedItem));
			return convertView;
		}
	}
	
	private class ViewHolder {
		TextView nameView;
		CheckBox checkBox;
	}

	public SettingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public SettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public SettingView(Context context) {
		super(context);
		initViews();
	}
	
	@Override
	public void setVisibility(int visibility) {
		// Returns early when the visibility is unchanged, so the base class does no work on a
		// repeated call.
		if (getVisibility() == visibility) {
			return;
		}
		super.setVisibility(visibility);
	}

	@Override
	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu) {
		menuInflater.inflate(R.menu.setting_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false: no item from setting_menu is consumed here.
		return false;
	}
	
	private Handler handler = new Handler();
	private Runnable backAction = new Runnable() {
		@Override
		public void run() {
			CarControlActivity activity = (CarControlActivity) getContext();
			activity.onBackPressed();
		}
		
	};
	
	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates setting_fragment into this view, so the findViewById calls below find that
		// layout's rows. It runs once per instance, from a constructor.
		View rootView = inflater.inflate(R.layout.setting_fragment, this);
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		
		cameraValue = (TextView) findViewById(R.id.capture_cam_value);

		ListView list = new ListView(this.getContext());
		List<String> items = new ArrayList<String>();
		items.add(getResources().getString(R.string.capture_cam_all));
		items.add(getResources().getString(R.string.capture_cam_front));
		items.add(getResources().getString(R.string.capture_cam_back));
		items.add(getResources().getString(R.string.capture_cam_inside));
		int selectedId = R.string.capture_cam_all;
		// Camera bit flags: 1 front, 2 back, 4 inside, 0 all
		int camid = pref.getInt("camid", 0);
		// The lowest set bit wins. For example, camid 3 (front and back) shows front, camid 6
		// shows back, and 0 keeps the all option.
		if((camid & 1) != 0){
			selectedId = R.string.capture_cam_front;
		}else if((camid & 2) != 0){
			selectedId = R.string.capture_cam_back;
		}else if((camid & 4) != 0){
			selectedId = R.string.capture_cam_inside;
		}
		cameraValue.setText(selectedId);
		// Seeded with the same string shown in cameraValue, so the dialog opens with that row
		// checked.
		cameraAdapter = new SettingAdapter(items, this.getContext(), this.getResources().getString(selectedId));
		list.setAdapter(cameraAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String item = (String) cameraAdapter.getItem(position);
				cameraValue.setText(item);
				cameraAdapter.setSelectedItem(item);
				int camid = 0;
				// Maps the row position back to the flag values read above. Row 3 (inside) stores
				// 4, so reopening the screen reads bit 4 and selects inside again; any unexpected
				// position falls back to 0.
				switch (position) {
				case 0:
					camid = 0;
					break;
				case 1:
					camid = 1;
					break;
				case 2:
					camid = 2;
					break;
				case 3:
					camid = 4;
					break;
				default:
					camid = 0;
					break;
				}
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
				SharedPreferences.Editor edit = pref.edit();
				edit.putInt("camid", camid);
				// commit writes synchronously, so the new value is stored before the dialog
				// closes.
				edit.commit();
				cameraDialog.dismiss();
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		builder.setTitle(R.string.capture_cam);
		builder.setView(list);
		// Built once here and reused; each tap on the row only shows it again with the adapter's
		// current selection.
		cameraDialog = builder.create();
		rootView.findViewById(R.id.capture_cam).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cameraDialog.show();
			}
		});

		mapValue = (TextView) findViewById(R.id.map_select_value);
		mapTip = (TextView) findViewById(R.id.map_select_tip);
		ListView list2 = new ListView(this.getContext());
		List<String> items2 = new ArrayList<String>();
		items2.add(getResources().getString(R.string.map_baidu));
		items2.add(getResources().getString(R.string.map_google));
        String mapname;
        // The stored map choice decides which name is both shown in mapValue and checked in the
        // dialog.
        if (MapTrackView.isGoogleMap(context)) {
        	mapname = context.getString(R.string.map_google);
        } else {
        	mapname = context.getString(R.string.map_baidu);
        }
		mapValue.setText(mapname);
		mapAdapter = new SettingAdapter(items2, this.getContext(),mapname);
		list2.setAdapter(mapAdapter);
		list2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String item = (String) mapAdapter.getItem(position);
				mapValue.setText(item);
				mapAdapter.setSelectedItem(item);
				// Position 0 is the first entry added to items2 and stores 1; every other position
				// stores 2.
				if (position == 0) {
					MapTrackView.setDefaultMap(context, 1, true);
				} else {
					MapTrackView.setDefaultMap(context, 2, true);
				}
				mapDialog.dismiss();
			}
		});
		AlertDialog.Builder builder2 = new AlertDialog.Builder(this.getContext());
		builder2.setTitle(R.string.map_select);
		builder2.setView(list2);
		mapDialog = builder2.create();
		rootView.findViewById(R.id.map_select).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapDialog.show();
			}
		});
        // The result is ignored; map selection stays hidden
        com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context.getApplicationContext());
        rootView.findViewById(R.id.map_select).setVisibility(View.GONE);
		rootView.findViewById(R.id.tip_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = pref.edit();
                // All four hint flags are set back to true and committed before leaving, so every
                // screen's hint can show again.
                editor.putBoolean("key_preview_cling", true);
                editor.putBoolean("key_car_cling",true);
                editor.putBoolean("key_phone_cling",true);
                editor.putBoolean("key_cloud_cling",true);
                editor.commit();
                CarControlActivity activity = (CarControlActivity) getContext();
                // The back press comes before showCling, so the cloud hint is requested after this
                // view has been left.
                activity.onBackPressed();
                activity.showCling(R.id.cloud_cling, null, false, 0);
            }
        });

		
		if ("http://upgrade.example/upgrade/version.txt".isEmpty()) {
			findViewById(R.id.check_upgrade).setVisibility(View.GONE);
			findViewById(R.id.check_upgrade_top).setVisibility(View.GONE);
		}
		findViewById(R.id.check_upgrade).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getContext(), R.string.wait_for_check_version, Toast.LENGTH_SHORT).show();
				UpgradeManager.getInstance().checkUpgrade(true, true);
			}
		});
		findViewById(R.id.faqs).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), FAQsActivity.class);
				getContext().startActivity(intent);
			}
		});
		findViewById(R.id.setting_camera_suggest).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            // A logged-in account is required to open the suggestion screen, and
	            // SuggestActivity checks it again before sending.
	            if (CloudConfig.getAccountSettings().isLoggedIn()) {
					Intent intent = new Intent(getContext(), SuggestActivity.class);
					getContext().startActivity(intent);
	            } else {
	            	Toast.makeText(getContext(), getContext().getString(R.string.setting_suggest_need_login), Toast.LENGTH_SHORT).show();
	            }
			}
		});
		Switch switch1 = (Switch) findViewById(R.id.switch_sync_capture);
		// The switch is set from the stored flag, default false, before the listener is attached,
		// so this initial setChecked never triggers a write.
		switch1.setChecked(pref.getBoolean("key_sync_capture",false));
		switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean on) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("key_sync_capture", on);
				editor.commit();
			}
		});
		
		findViewById(R.id.setting_about).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), AboutActivity.class);
				getContext().startActivity(intent);
			}
		});
	}

	@Override
	public boolean onBackPressed() {
		// Returns false so the back press is not consumed by this view.
		return false;
	}

}
