/*
 * Adapts a list of ChannelInfo to gallery item views, each showing the channel name and a picture
 * loaded by URL. The name is white for online channels and red otherwise, and the item at the
 * position given to setSelectPosition gets a play icon. Views are recycled through a ViewHolder
 * kept in each view's tag.
 */
package com.mm.android.hsy.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.android.hsy.R;
import com.mm.android.hsy.app.App;
import com.mm.android.hsy.webservice.entity.ChannelInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Selected item index; it defaults to 0, so the first item is marked until setSelectPosition
	 * is called, and setSelectPosition itself does not redraw any views.
	 */
	private int mPosition;	
	private List<ChannelInfo> mChannelList;
	private List<String> mDownLoadList = new ArrayList<String>();

	public GalleryAdapter(Context context, List<ChannelInfo> channelList, String path) {
		mInflater = LayoutInflater.from(context);
		mChannelList = channelList;
	}

	public void setSelectPosition(int position) {
		mPosition = position;
	}

	@Override
	public int getCount() {
		// A null list is treated as empty.
		return null == mChannelList ? 0 : mChannelList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the ChannelInfo.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holderView;
		// Child views are inflated and looked up only for a new view; a recycled view brings its
		// holder in the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.video_gallery_item, null);
			holderView = new ViewHolder();
			holderView.textView = (TextView) convertView
					.findViewById(R.id.gallery_text);
			holderView.imageView = (ImageView) convertView
					.findViewById(R.id.gallery_image);
			convertView.setTag(holderView);
		} else {
			holderView = (ViewHolder) convertView.getTag();
		}
		ChannelInfo channel = mChannelList.get(position);
		holderView.textView.setText(channel.name);
		// Only 1 counts as online; any other value shows the name in red.
		if (1 == channel.isOnline) {
			holderView.textView.setTextColor(Color.WHITE);
		} else
		{
			holderView.textView.setTextColor(Color.RED);
		}
		// The compound drawable is set in both branches, so a recycled view loses a play icon left
		// from an earlier position.
		if (mPosition == position) {
			holderView.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.gallery_play, 0);
		} else {
			holderView.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					0, 0);
		}
		String netPath = channel.picPath;
		// ImageLoader loads the picture asynchronously into the holder's image view using the
		// app-wide App.options.
		ImageLoader.getInstance().displayImage(netPath, holderView.imageView, App.options);
		return convertView;
	}

	class ViewHolder {
		TextView textView;
		ImageView imageView;
	}
}
