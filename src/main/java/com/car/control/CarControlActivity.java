/*
 * Builds one page view for each id in ControlUtils.pageIds, pairs it with the tab view of the same
 * id, and hands these prebuilt views to a CarViewPager through an adapter that never creates views
 * of its own. selectPage keeps the pager position, tab highlight, titles and options menu in step,
 * and every tab click goes through it. Lifecycle, menu, result and Back events reach the pages
 * through the pager, while an extra phone-files page, built on first use, sits over the content
 * area outside the pager. A registered receiver lets other components finish this screen or ask
 * again for location and camera permissions, and hint overlays are posted with a delay and shown
 * only if the page that asked is still current.
 */
package com.car.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.car.control.cloud.CarCloudView;
import com.car.control.dvr.DeviceConnectHelpActivity;
import com.car.control.ecarrescue.EcarrescueActivity;
import com.car.control.remotetest.RemoteTestActivity;
import com.car.control.util.DataCardManager;
import com.car.control.util.UpgradeManager;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the pages of ControlUtils.pageIds in a CarViewPager with a tab bar below. The
 * activity's lifecycle, menu, Back, results and touches go to the current page.
 */
public class CarControlActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Action the receiver answers with finish(); ACTION_REQUEST_PERMISSION instead reruns
	 * requestPermissions().
	 */
	public static final String ACTION_FINISH = "action_finish_carcontrol";
	public static final String ACTION_REQUEST_PERMISSION = "action_request_permission";

	private CarViewPager pager;
	/**
	 * Page views in pageIds order: index i is pager position i and matches tab i, and the views
	 * stay here for the activity's whole life, so a detached page keeps its state.
	 */
	private final List<IPagerView> pages = new ArrayList<IPagerView>();
	/**
	 * Tabs in the same order as pages, so setTabSelect(i == index) highlights the tab of the shown
	 * page.
	 */
	private final List<TabPageView> tabs = new ArrayList<TabPageView>();
	/**
	 * Null until the phone-files menu item is first chosen, then reused; it is never added to
	 * pages, so pager dispatches don't reach it.
	 */
	private IPagerView phoneFilesView;
	/**
	 * The overlay now showing, or null; selectPage hides it, while Back and a tap on it dismiss it
	 * for good.
	 */
	private View clingView;
	/**
	 * Runs the delayed overlay posts; onDestroy clears it so no overlay code runs on a destroyed
	 * activity.
	 */
	private final Handler handler = new Handler();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_FINISH.equals(intent.getAction())) {
				finish();
			} else if (ACTION_REQUEST_PERMISSION.equals(intent.getAction())) {
				requestPermissions();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_control);
		View root = findViewById(R.id.main_root);
		pager = (CarViewPager) findViewById(R.id.main_pager);
		View tabBar = findViewById(R.id.main_tabs);
		// Each id must name both a page kind known to createPageView and a TabPageView inside
		// main_tabs; a missing tab makes findViewById return null and setOnClickListener throw.
		for (int id : ControlUtils.pageIds) {
			pages.add(ControlUtils.createPageView(this, root, id));
			TabPageView tab = (TabPageView) tabBar.findViewById(id);
			tab.setOnClickListener(this);
			tabs.add(tab);
		}
		// The adapter only attaches and detaches views from pages, and isViewFromObject compares
		// identity, which holds because instantiateItem returns the very view it added.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Only detaches: the view stays in pages and is added again when the pager needs
				// that position.
				container.removeView(pages.get(position));
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
		pager.dispatchCreate(savedInstanceState);
		// Opens on the camera preview page; indexOfPage gives -1 for ids outside pageIds, which
		// would make pages.get throw here.
		selectPage(ControlUtils.indexOfPage(R.id.camera_preview));

		IntentFilter filter = new IntentFilter(ACTION_FINISH);
		filter.addAction(ACTION_REQUEST_PERMISSION);
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// A signature permission only this app holds keeps other apps' broadcasts out.
			registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
		// A broadcast sent while this screen is being created (as after sign-in) comes too early.
		requestPermissions();

		// create must come before getInstance; onDestroy calls UpgradeManager.stop to pair with
		// it.
		UpgradeManager.create(this);
		// A quiet check: a newer version (from the feed, or its copy of the last 24 h) is offered.
		UpgradeManager.getInstance().checkUpgrade(false, false);
		DataCardManager.init(this);
		// The recharge action switches to the cloud tab first, then asks that page to show its
		// data card manager; the cast requires the cloud page to be a CarCloudView.
		DataCardManager.getInstance().setRechargeListener(new DataCardManager.RechargeListener() {
			@Override
			public void onRechargeClicked() {
				selectPage(ControlUtils.indexOfPage(R.id.cloud));
				((CarCloudView) pages.get(ControlUtils.indexOfPage(R.id.cloud))).showDatacardManager();
			}
		});
		DataCardManager.getInstance().scheduleCheck(10 * 1000);
	}

	@Override
	public void onClick(View v) {
		// Tab ids are the page ids, so the tapped view's id finds its page; views whose ids are
		// not in pageIds give -1 and are ignored.
		int index = ControlUtils.indexOfPage(v.getId());
		if (index != -1) {
			selectPage(index);
		}
	}

	/**
	 * Order matters: the old page's overlay is hidden before the switch, and invalidateOptionsMenu
	 * comes last so onCreateOptionsMenu runs with the new page current and collects its items.
	 */
	private void selectPage(int index) {
		// A hint belongs to the page that showed it; it comes back with that page until dismissed.
		if (clingView != null) {
			clingView.setVisibility(View.GONE);
			clingView = null;
		}
		resetActionBar(this);
		pager.setCurrentItem(index);
		for (int i = 0; i < tabs.size(); i++) {
			tabs.get(i).setTabSelect(i == index);
		}
		String pageTitle = pages.get(index).getTitle();
		// A page that returns null for its title gets its tab's label instead.
		CharSequence title = pageTitle != null ? pageTitle : tabs.get(index).getTitle();
		setTitle(title);
		// A page may have set the bar's title itself, which the window title no longer replaces.
		getActionBar().setTitle(title);
		invalidateOptionsMenu();
	}

	public IPagerView getCurrentPage() {
		return (IPagerView) pager.getCurrentPage();
	}

	/**
	 * Shows the hint overlay clingId over the screen, after delay ms; tapping it hides it for good
	 * through its key_*_cling pref. It shows only if the page that asked is still the current one.
	 * The anchor is not used by these overlays.
	 */
	public void showCling(final int clingId, View anchor, final boolean animate, int delay) {
		// Captured now so the delayed run can tell whether the user changed tabs in the meantime;
		// if so, the hint is dropped.
		final IPagerView page = getCurrentPage();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final View cling = findViewById(clingId);
				if (cling == null || isFinishing() || getCurrentPage() != page) {
					return;
				}
				// Tracked so selectPage and Back can hide it.
				clingView = cling;
				if (animate) {
					cling.startAnimation(AnimationUtils.loadAnimation(CarControlActivity.this, R.anim.alpha_show));
				}
				cling.setVisibility(View.VISIBLE);
				cling.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A tapped overlay may not be the tracked one, so clingView points at it
						// just long enough for dismissCling, then the tracked overlay is restored.
						// With A tracked and B tapped, B is dismissed and clingView is A again;
						// with A tapped, clingView ends null.
						View current = clingView;
						clingView = cling;
						dismissCling();
						if (current != cling) {
							clingView = current;
						}
					}
				});
			}
		}, delay);
	}

	private void dismissCling() {
		// clingView must be non-null here. The pref key is key_ plus the view id's resource name,
		// so the overlay with id cloud_cling writes key_cloud_cling = false.
		String name = getResources().getResourceEntryName(clingView.getId());
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean("key_" + name, false).apply();
		clingView.setVisibility(View.GONE);
		clingView = null;
	}

	private void requestPermissions() {
		// Asks for the location and camera groups; on denial the always-failed dialog appears only
		// for permissions the library reports as always denied, so a plain refusal shows nothing.
		AndPermission.with(this)
				.permission(Permission.Group.LOCATION, Permission.Group.CAMERA)
				.rationale(new PermissionRationale())
				.onDenied(new Action() {
					@Override
					public void onAction(List<String> deniedPermissions) {
						if (AndPermission.hasAlwaysDeniedPermission(CarControlActivity.this, deniedPermissions)) {
							new AlwaysFailedHandler(CarControlActivity.this).showAlwaysFailed(deniedPermissions);
						}
					}
				})
				.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pages are activated while the activity is resumed and deactivated before super.onPause.
		pager.activate();
	}

	@Override
	protected void onPause() {
		pager.deactivate();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Pending overlay posts are dropped first, the receiver registered in onCreate is
		// unregistered, and then the pages get their destroy call; getInstance is checked for null
		// before release.
		handler.removeCallbacksAndMessages(null);
		unregisterReceiver(receiver);
		pager.dispatchDestroy();
		if (DataCardManager.getInstance() != null) {
			DataCardManager.getInstance().release();
		}
		UpgradeManager.stop();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Page items are added before the activity's own menu, so both sets share one menu.
		pager.dispatchCreateOptionsMenu(getMenuInflater(), menu);
		getMenuInflater().inflate(R.menu.activity_car_control, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_road_rescue) {
			startActivity(new Intent(this, EcarrescueActivity.class));
		} else if (id == R.id.menu_rescue_login) {
			startActivity(new Intent(this, com.car.control.ecarrescue.LoginActivity.class));
		} else if (id == R.id.menu_bond) {
			startActivity(new Intent(this, BondActivity.class));
		} else if (id == R.id.menu_factory_test) {
			startActivity(new Intent(this, RemoteTestActivity.class));
		} else if (id == R.id.menu_wifi_bind) {
			startActivity(new Intent(this, DeviceConnectHelpActivity.class));
		} else if (id == R.id.menu_phone_files) {
			showPhoneFiles();
		} else {
			// Ids not handled above go to the pages first and only then to the default handling.
			return pager.dispatchOptionsItemSelected(item) || super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void showPhoneFiles() {
		// Built once, with a white background over the content area, and given a create call with
		// no saved state; later calls only show and activate it.
		if (phoneFilesView == null) {
			FrameLayout content = (FrameLayout) findViewById(R.id.content_page);
			phoneFilesView = ControlUtils.createPageView(this, findViewById(R.id.main_root), R.id.phone_files);
			phoneFilesView.setBackgroundResource(android.R.color.white);
			content.addView(phoneFilesView);
			phoneFilesView.dispatchCreate(null);
		}
		phoneFilesView.setVisibility(View.VISIBLE);
		phoneFilesView.setActivate(true);
	}

	@Override
	public void onBackPressed() {
		// Back goes to the overlay first, then to the phone-files page, then to the current page,
		// and leaves the activity only when none of these consumes it.
		if (clingView != null) {
			dismissCling();
		} else if (phoneFilesView != null && phoneFilesView.getVisibility() == View.VISIBLE) {
			// The page may consume Back itself; otherwise it is hidden and deactivated but kept
			// for reuse.
			if (!phoneFilesView.onBackPressed()) {
				phoneFilesView.setActivate(false);
				phoneFilesView.setVisibility(View.GONE);
			}
		} else if (!getCurrentPage().onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results reach the pages through the pager after the default handling.
		pager.dispatchActivityResult(requestCode, resultCode, data);
	}
}
