/*
 * Supplies cells for a list of BrowserEntry files, each showing the bitmap that BitmapLoader
 * returns for the file's path. When the loader returns null, the cell shows a placeholder instead.
 * Cells are reused through a holder kept in the view tag.
 */
package com.car.control.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.car.common.BitmapLoader;
import com.car.control.R;
import com.car.control.browser.BrowserEntry;

import java.util.List;

public class PhotoAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<BrowserEntry> files = null;
	private Bitmap placeholder;
	
	public PhotoAdapter(Context context, List<BrowserEntry> files) {
		this.context = context;
		this.files = files;
		this.inflater = LayoutInflater.from(context);
		
		// Decoded once here and shared by every cell, so a missing bitmap never triggers another
		// resource decode.
		placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.file_bitmap);
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int arg0) {
		return files.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
	
	private class PhotoViewHolder {
		public ImageView imageView;
	}
	
	/**
	 * Storing the holder as the view's tag lets later getView calls on the recycled view skip
	 * findViewById.
	 */
	private PhotoViewHolder createViewHolder(View convertView) {
		PhotoViewHolder viewHolder = new PhotoViewHolder();
		viewHolder.imageView = (ImageView) convertView
				.findViewById(R.id.send_photo_item_image);

		convertView.setTag(viewHolder);
		return viewHolder;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {

		BrowserEntry file = files.get(position);

		if (null == convertView) {
			convertView = inflater.inflate(R.layout.send_photo_item, null);
		}
		PhotoViewHolder holder = (PhotoViewHolder) convertView.getTag();
		if (holder == null) {
			holder = createViewHolder(convertView);
		}

		String path = file.getFilePath();
		Bitmap bitmap = BitmapLoader.getInstance().loadBitmap(path, path, 3);
		// Both branches set an image, so a reused cell never keeps the previous file's picture.
		if (bitmap != null) {
			holder.imageView.setImageBitmap(bitmap);
		} else {
			holder.imageView.setImageBitmap(placeholder);
		}

		return convertView;
	}
}
