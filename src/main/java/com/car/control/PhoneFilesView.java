/*
 * Lists the files found directly in three app folders in a grid, newest first, with thumbnails
 * from BitmapLoader. Tapping an item enters select mode and toggles the item. The share button
 * then hands the selected files and one MIME type to the PhoneShareView panel, and curView tracks
 * that panel so Back can close it. Every onResume rebuilds the list from disk and clears the
 * selection. The page listens to BitmapLoader only while active, and it redraws the grid whenever
 * a thumbnail finishes.
 */
package com.car.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.car.common.BitmapLoader;
import com.car.common.util.FileTypes;
import com.car.control.browser.BrowserEntry;
import com.car.control.browser.PhoneShareView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The phone's own copies of the camera's files: the photos and clips under the captured, locked
 * and edited folders, newest first. Tapping files selects them; Share opens the PhoneShareView
 * panel for the selection.
 */
public class PhoneFilesView extends IPagerView implements BitmapLoader.ThumbnailListener {

	/**
	 * Scanned in this order. Only the direct children of each folder are read, never subfolders.
	 */
	private static final String[] FOLDERS = {AppDirectories.captureDir, AppDirectories.lockDir, AppDirectories.editDir};

	private final List<BrowserEntry> entries = new ArrayList<BrowserEntry>();
	/**
	 * LinkedHashSet keeps the files in the order they were tapped, which is the order they reach
	 * the share panel.
	 */
	private final Set<BrowserEntry> selected = new LinkedHashSet<BrowserEntry>();
	private boolean selectMode = false;
	private final FileAdapter adapter = new FileAdapter();
	private final TextView emptyText;
	private final TextView shareButton;
	private final PhoneShareView shareView;
	/** What is shown over the file grid (the share panel), or null. */
	private View curView;

	public PhoneFilesView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.phone_files_view, this);
		emptyText = (TextView) findViewById(R.id.phone_files_empty);
		GridView grid = (GridView) findViewById(R.id.phone_files_grid);
		grid.setEmptyView(emptyText);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The first tap on any item both turns select mode on and selects that item.
				if (!selectMode) {
					setSelectMode(true);
				}
				BrowserEntry entry = entries.get(position);
				// remove returns false when the entry was not selected, so this one call decides
				// between deselecting and selecting.
				if (!selected.remove(entry)) {
					selected.add(entry);
				}
				adapter.notifyDataSetChanged();
			}
		});
		shareButton = (TextView) findViewById(R.id.phone_files_share);
		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing selected, the button does nothing.
				if (!selected.isEmpty()) {
					showShareView();
				}
			}
		});
		shareView = (PhoneShareView) findViewById(R.id.phone_files_share_view);
		shareView.setPhoneFilesView(this);
	}

	@Override
	public String getTitle() {
		return getContext().getString(R.string.menu_phone_files);
	}

	@Override
	public void onResume() {
		BitmapLoader.getInstance().addListener(this);
		loadFiles();
	}

	@Override
	public void onPause() {
		BitmapLoader.getInstance().removeListener(this);
	}

	@Override
	public boolean onBackPressed() {
		// With the share panel open, one Back closes it and also leaves select mode, which drops
		// the selection.
		if (curView != null) {
			setSelectMode(false);
			hideShareView();
			return true;
		}
		if (selectMode) {
			setSelectMode(false);
			return true;
		}
		// Not handled here, so the host deals with Back.
		return false;
	}

	/** Leaving select mode drops the selection. */
	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
		if (!selectMode) {
			selected.clear();
		}
		// The share button is visible only in select mode.
		shareButton.setVisibility(selectMode ? VISIBLE : GONE);
		// Redraws the grid so the check marks of dropped selections disappear.
		adapter.notifyDataSetChanged();
	}

	public void hideShareView() {
		shareView.setVisibility(GONE);
		setCurPhoneFilesView(null);
	}

	public void setCurPhoneFilesView(View view) {
		curView = view;
	}

	private void showShareView() {
		ArrayList<File> files = new ArrayList<File>();
		// -1 means no file has been seen yet.
		int type = -1;
		for (BrowserEntry entry : selected) {
			files.add(new File(entry.getFilePath()));
			// One kind for all files, or 0 (any file) when they mix.
			type = type == -1 || type == entry.type ? entry.type : 0;
		}
		// For example, two files of type 1 give type 1, while a type 1 file followed by a type 2
		// file gives 0. Once the type is 0 it stays 0, because listed entries never have type 0.
		shareView.setShareData(FileTypes.getMimeType(type), files);
		shareView.setVisibility(VISIBLE);
		setCurPhoneFilesView(shareView);
	}

	private void loadFiles() {
		// The selection is cleared together with the list, because it holds entries from the
		// previous scan. selectMode itself is left as it was.
		entries.clear();
		selected.clear();
		for (String folder : FOLDERS) {
			File[] files = new File(folder).listFiles();
			// listFiles returns null when the folder does not exist or cannot be read, and such a
			// folder is skipped.
			if (files == null) {
				continue;
			}
			for (File file : files) {
				int type = FileTypes.getType(file.getName());
				// Directories are left out, as are files whose name FileTypes types as 0.
				if (file.isFile() && type != 0) {
					BrowserEntry entry = new BrowserEntry(file.getName(), false);
					// The folder is stored with a trailing slash.
					entry.folder = folder + "/";
					entry.type = type;
					entry.size = file.length();
					entry.lastModified = file.lastModified();
					entries.add(entry);
				}
			}
		}
		Collections.sort(entries, new Comparator<BrowserEntry>() {
			@Override
			public int compare(BrowserEntry a, BrowserEntry b) {
				// Comparing b before a gives descending order, so a file modified at 200 sorts
				// ahead of one at 100. Files with equal times keep their scan order, because
				// Collections.sort is stable.
				return Long.compare(b.lastModified, a.lastModified);
			}
		});
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onThumbnailCacheDone(String parent, String path, int kind, Bitmap bitmap) {
		// Any finished thumbnail redraws the whole grid, and getView then asks loadBitmap again
		// for each visible item.
		adapter.notifyDataSetChanged();
	}

	private class FileAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, so an id names a different file after a reload.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.phone_file_item, parent, false);
			}
			BrowserEntry entry = entries.get(position);
			String path = entry.getFilePath();
			// The path is passed as both arguments. A null result shows the placeholder until
			// onThumbnailCacheDone redraws the grid.
			Bitmap thumb = BitmapLoader.getInstance().loadBitmap(path, path, MediaStore.Images.Thumbnails.MICRO_KIND);
			ImageView image = (ImageView) convertView.findViewById(R.id.phone_file_image);
			if (thumb != null) {
				image.setImageBitmap(thumb);
			} else {
				image.setImageResource(R.drawable.file_bitmap);
			}
			((TextView) convertView.findViewById(R.id.phone_file_name)).setText(entry.name);
			// Entries of type 2 show the phone_file_video overlay.
			convertView.findViewById(R.id.phone_file_video).setVisibility(entry.type == 2 ? VISIBLE : GONE);
			// Views are recycled, so each overlay's visibility is set on every call, not only when
			// it is turned on.
			convertView.findViewById(R.id.phone_file_check).setVisibility(selected.contains(entry) ? VISIBLE : GONE);
			return convertView;
		}
	}
}
