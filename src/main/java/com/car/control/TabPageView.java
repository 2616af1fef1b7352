/*
 * A tab item that inflates an icon, a title and a red-dot badge into itself and fills them from
 * three TabPage attributes. Both constructors read the resource ids before initViews applies them,
 * and -1 marks an attribute that was not set. setTabSelect swaps the icon and the title colour for
 * the selected state, and setNofifyFlag shows or hides the badge.
 */
package com.car.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TabPageView extends RelativeLayout {

	private ImageView icon;
	private TextView title;
	private ImageView redPoint;
	private int normalIconRes = -1;
	private int selectedIconRes = -1;

	private int titleRes = -1;

	public TabPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TabPage);

		// Indices 0 to 2 are positions in the TabPage styleable, so they follow the order of its
		// attributes.
		normalIconRes = a.getResourceId(0, -1);
		selectedIconRes = a.getResourceId(1, -1);
		titleRes = a.getResourceId(2, -1);
		initViews();
	}

	public TabPageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TabPage);

		normalIconRes = a.getResourceId(0, -1);
		selectedIconRes = a.getResourceId(1, -1);
		titleRes = a.getResourceId(2, -1);
		initViews();
	}

	public void setTabSelect(boolean b) {
		if (b) {
			// The icon changes only when a normal icon was set, while the title colour changes in
			// both states.
			if (normalIconRes != -1) {
				icon.setImageResource(selectedIconRes);
			}
			title.setTextColor(getResources().getColor(R.color.photo_color));
		} else {
			if (normalIconRes != -1) {
				icon.setImageResource(normalIconRes);
			}
			title.setTextColor(getResources().getColor(R.color.grey));
		}
	}

	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout's children directly, so the lookups
		// below find them.
		inflater.inflate(R.layout.tab_page_view, this);

		icon = (ImageView) findViewById(R.id.tab_imageview);

		redPoint = (ImageView) findViewById(R.id.tab_imageview_redpoint);

		if (normalIconRes != -1) {
			icon.setImageResource(normalIconRes);
		}

		title = (TextView) findViewById(R.id.tab_text);
		if (titleRes != -1) {
			title.setText(titleRes);
		}
	}

	public CharSequence getTitle() {
		return title.getText();
	}

	/**
	 * 设置消息提醒标志
	 * @param b
	 */
	public void setNofifyFlag(boolean b){
		if (b) {
			redPoint.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so the hidden badge takes no layout space.
			redPoint.setVisibility(View.GONE);
		}
	}

}
