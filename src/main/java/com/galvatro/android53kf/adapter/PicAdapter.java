/*
 * Shows a fixed set of asset images as adapter rows, one per file name in data, and marks the row
 * whose name matches the stored "informationBg" setting. getView inflates each position's row
 * once, loads the asset as the background of the imageViewId view, sets the selection marker, and
 * caches the row in viewMaps. Later calls return the cached row, and getViewMaps gives callers
 * access to it.
 */
package com.galvatro.android53kf.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;

import java.util.HashMap;
import java.util.Map;

public class PicAdapter extends BaseAdapter{
	private String[] data;
	private LayoutInflater mInflater;
	private Context context;
	private ConfigManger configManger;
	private int itemLayout, imageViewId;
	/**
	 * Rows keyed by position. Once a position is stored here, getView returns that row and ignores
	 * convertView.
	 */
	private Map<Integer,View> viewMaps = new HashMap<Integer, View>();

	public PicAdapter(Context context,String[] data, int itemLayout, int imageViewId) {
		this.context = context;
		this.data=data;
		this.itemLayout=itemLayout;
		this.imageViewId=imageViewId;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		configManger = ConfigManger.getInstance(context);
	}

	public int getCount() {
		return data.length;
	}

	public Object getItem(int position) {
		return data[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View bannerView = null;
		// A cached row is returned as is, so its image and marker reflect the setting read when it
		// was first built.
		if(viewMaps.containsKey(position)){
			bannerView = viewMaps.get(position);
		}else{
			ViewHolder viewHolder;
			bannerView = mInflater.inflate(itemLayout,null);
			viewHolder = new ViewHolder();
			viewHolder.set_imageinformationbg_imagev = (ImageView)bannerView.findViewById(imageViewId);
			viewHolder.set_imageinformationbg_imagev.setBackgroundDrawable(new BitmapDrawable(Filestool.getImageFromAssetsFile(context, data[position])));
			viewHolder.set_imageinformationbg_select_imagev = (ImageView)bannerView.findViewById(R.id.set_imageinformationbg_select_imagev);
			// The test is a suffix match on the stored value. For example, a stored "bg/blue.png"
			// and item "blue.png" show the marker.
			if(configManger.getString("informationBg").endsWith(data[position])){
				viewHolder.set_imageinformationbg_select_imagev.setVisibility(View.VISIBLE);
			}else{
				viewHolder.set_imageinformationbg_select_imagev.setVisibility(View.INVISIBLE);
			}
			// Tags the row with its background ImageView so code holding the row can reach it
			// without a ViewHolder.
			bannerView.setTag(R.string.Key_information_bg_imgview,viewHolder.set_imageinformationbg_imagev);
			viewMaps.put(position, bannerView);
		}
		return bannerView;
	}

	public Map<Integer, View> getViewMaps() {
		return viewMaps;
	}

	public static class ViewHolder {
		public ImageView set_imageinformationbg_imagev;
		public ImageView set_imageinformationbg_select_imagev;
	}

}
