/*
 * Supplies list rows for a set of audio files, showing each file name without its extension and a
 * marker on the row whose absolute path equals the selected path. Rows are inflated once and
 * reused through a holder kept in the view tag. When the first-item flag is set, row 0 shows only
 * its browse view and none of the file details.
 */
package com.car.control.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.car.control.R;

import java.util.List;

public class AudioAdapter extends BaseAdapter {
	private Context context;
	private List<AudioFile> audioFiles;
	/**
	 * Compared with AudioFile.getAbsolutePath(); it starts empty, so no row is marked until a path
	 * is set.
	 */
	private String selectedPath;
	private LayoutInflater inflater;
	private boolean firstItemBrowsable = false;

	public AudioAdapter(List<AudioFile> audioFiles, Context context) {
		super();
		this.audioFiles = audioFiles;
		this.context = context;
		AudioAdapter.this.selectedPath = "";
		inflater = LayoutInflater.from(this.context);
	}
	
	public void setSelectedPath(String selectedPath) {
		AudioAdapter.this.selectedPath = selectedPath;
		notifyDataSetChanged();
	}
	
	/**
	 * Unlike setSelectedPath, this does not refresh the list, so the new value applies only the
	 * next time rows are drawn.
	 */
	public void setFirstItemBrowsable(boolean firstItemBrowsable) {
		this.firstItemBrowsable  = firstItemBrowsable;
	}

	@Override
	public int getCount() {
		return audioFiles.size();
	}

	@Override
	public Object getItem(int arg0) {
		return audioFiles.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup p) {
		AudioFile music = audioFiles.get(position);
		
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.music_item, null);
		}
		// A recycled view already carries its holder, so the view lookups run only for freshly
		// inflated rows.
		AudioViewHolder holder = (AudioViewHolder) convertView.getTag();
		if (null == holder) {
			holder = new AudioViewHolder();
			holder.nameView = (TextView) convertView
					.findViewById(R.id.music_name);
			holder.selectView = convertView.findViewById(R.id.music_select);
			holder.browseView = convertView.findViewById(R.id.music_browser);
			holder.containerView = convertView.findViewById(R.id.music_container);
			
			convertView.setTag(holder);
		}
		
		if (firstItemBrowsable && position == 0) {
			holder.browseView.setVisibility(View.VISIBLE);
			holder.containerView.setVisibility(View.GONE);
		} else {
			holder.browseView.setVisibility(View.GONE);
			holder.containerView.setVisibility(View.VISIBLE);

			String name = music.getName(); 
			// "song.mp3" shows as "song". For a name with no dot, lastIndexOf returns -1,
			// substring throws, and the catch shows the full name.
			try {
				holder.nameView.setText(name.substring(0, name.lastIndexOf('.')));
			} catch (Exception e) {
				holder.nameView.setText(name);
			}

			// Both branches set visibility because a recycled row may still show the marker from
			// another file.
			if (music.getAbsolutePath().equals(selectedPath)) {
				holder.selectView.setVisibility(View.VISIBLE);
			} else {
				holder.selectView.setVisibility(View.INVISIBLE);
			}
		}

		return convertView;
	}

	private class AudioViewHolder {
		public TextView nameView;
		public View selectView;
		public View browseView;
		public View containerView;
	}
}
