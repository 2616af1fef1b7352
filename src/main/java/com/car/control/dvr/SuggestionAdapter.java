/*
 * Feeds map search suggestions into a list view, reusing each row's views through a ViewHolder
 * kept in the row's tag. A MySuggestionInfo in the last position is drawn as the clean-history
 * row; every other item shows its key and city. The constructor keeps the given list without
 * copying it, and getCount reads its size on each call.
 */
package com.car.control.dvr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.search.sug.SuggestionResult;
import com.car.control.R;
import com.car.control.cloud.MySuggestionInfo;

import java.util.List;

public class SuggestionAdapter extends BaseAdapter {
	
	private static final String TAG = "a";
	private List<SuggestionResult.SuggestionInfo> suggestions;
	/**
	 * Shared across getView calls, so it only refers to the row most recently bound.
	 */
	private ViewHolder holder;
	private Context context;
	
	private LayoutInflater inflater;
	
	public SuggestionAdapter(Context context, List<SuggestionResult.SuggestionInfo> suggestions) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		
		this.suggestions = suggestions;
	}

	@Override
	public int getCount() {
		return suggestions.size();
	}


	@Override
	public Object getItem(int position) {
		return suggestions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView == null){
			holder = new ViewHolder();
			
			// Inflated with no parent, so the layout_ attributes of the row's root are not
			// applied.
			convertView = inflater.inflate(R.layout.listview_item_mapsearch, null);
			holder.addressText = (TextView) convertView.findViewById(R.id.mapsearch_listview_item_txtview_address);
			holder.cityText = (TextView) convertView.findViewById(R.id.mapsearch_listview_item_txtview_city);
			
			holder.addressLayout=convertView.findViewById(R.id.mapsearch_listview_item_address);
			holder.cleanHistoryView = convertView.findViewById(R.id.mapsearch_listview_item_clean_history);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// A trailing history entry is shown as the "clean history" row
		if (position == suggestions.size()-1 && suggestions.get(position) instanceof MySuggestionInfo) {
			// With five items where position 4 is a MySuggestionInfo, row 4 hides the address
			// block and shows clean history.
			holder.addressLayout.setVisibility(View.GONE);
			holder.cleanHistoryView.setVisibility(View.VISIBLE);
		}else {
			// A MySuggestionInfo at any earlier position, such as 2 of 5, lands here and shows its
			// key and city.
			holder.addressLayout.setVisibility(View.VISIBLE);
			holder.cleanHistoryView.setVisibility(View.GONE);
			
			holder.addressText.setText(suggestions.get(position).key);
			holder.cityText.setText(suggestions.get(position).city);
		}
		
		return convertView;
	}
	
	public class ViewHolder{
		public TextView addressText;
		public TextView cityText;
		public View addressLayout;
		public View cleanHistoryView;
	}

}
