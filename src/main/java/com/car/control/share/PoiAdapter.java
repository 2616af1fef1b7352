/*
 * Supplies list rows for map search results, each showing a POI's name and address, with a marker
 * on rows whose name equals the selected name. setPois replaces the list and setSelectedName
 * changes the selection, and both redraw the list. Rows are reused through a holder kept in the
 * view tag.
 */
package com.car.control.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.car.control.R;

import java.util.List;

public class PoiAdapter extends BaseAdapter {

	private List<PoiInfo> pois;
	private Context context;
	/**
	 * Starts empty. Matching uses the name alone, so two results with the same name are both
	 * marked.
	 */
	private String selectedName;
	private LayoutInflater inflater;
	
	public PoiAdapter(List<PoiInfo> pois, Context context) {
		super();
		this.pois = pois;
		this.context = context;
		this.selectedName = "";
		inflater = LayoutInflater.from(this.context);
	}
	
	public void setSelectedName(String value) {
		this.selectedName = value;
		notifyDataSetChanged();
	}
	
	public void setPois(List<PoiInfo> pois) {
		// Keeps the caller's list itself, so later changes to that list appear on the next
		// refresh.
		this.pois = pois;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return pois.size();
	}

	@Override
	public Object getItem(int arg0) {
		return pois.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup p) {
		PoiInfo poi = pois.get(position);
		
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.poi_item, null);
		}
		PoiViewHolder holder = (PoiViewHolder) convertView.getTag();
		if (null == holder) {
			holder = new PoiViewHolder();
			holder.nameView = (TextView) convertView
					.findViewById(R.id.poi_name);
			holder.addressView = (TextView) convertView
					.findViewById(R.id.poi_address);
			holder.selectView = convertView.findViewById(R.id.poi_select);
						
			convertView.setTag(holder);
		}
		
		// An exception while setting either text is logged, and the row still gets its marker
		// state below.
		try {
			holder.nameView.setText(poi.name);
			holder.addressView.setText(poi.address);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Visibility is set on every call because a reused row may still carry another POI's
		// marker.
		if (poi.name.equals(selectedName)) {
			holder.selectView.setVisibility(View.VISIBLE);
		} else {
			holder.selectView.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}
	
	private class PoiViewHolder {
		public TextView nameView;
		public TextView addressView;
		public View selectView;
	}

}
