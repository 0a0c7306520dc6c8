package com.galvatro.android53kf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.entities.FontSizeEntity;
import com.galvatro.android53kf.utils.Filestool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Font sample list. Side 1 uses the left layout; any other side uses the right layout.
 */
public class SetFontAdapter extends BaseAdapter {
	private static final String TAG = "SetFontAdapter";
	private List<FontSizeEntity> data;
	private LayoutInflater mInflater;
	private Context context;
	private Map<Integer, View> viewMaps = new HashMap<Integer, View>();
	float dp;

	public SetFontAdapter(Context context, List<FontSizeEntity> data) {
		this.context = context;
		this.data = data;
		mInflater = LayoutInflater.from(context);
		dp = Filestool.getDisplayMetrics(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder viewHolder = null;
		FontSizeEntity entity = data.get(position);

		// Cached rows are returned unchanged, so later edits to an entity appear only after a new
		// adapter is created.
		if (viewMaps.containsKey(position)) {
			view = viewMaps.get(position);
		} else {
			if (1 == entity.getSide()) {
				view = mInflater.inflate(R.layout.font_left_item, null);
			} else {
				view = mInflater.inflate(R.layout.font_right_item, null);
			}
			viewHolder = new ViewHolder();
			viewHolder.font_headimg = (ImageView) view
					.findViewById(R.id.font_headimg);
			viewHolder.font_text = (TextView) view
					.findViewById(R.id.font_text);

			if (1 == entity.getSide()) {
				viewHolder.font_headimg.setImageResource(R.drawable.font_left_icon);
			} else if (2 == entity.getSide()) {
				viewHolder.font_headimg.setImageResource(R.drawable.font_right_icon);
			}
			viewHolder.font_text.setText(entity.getName());
			// setTextSize(float) interprets the value as sp.
			viewHolder.font_text.setTextSize(entity.getSize());
			
			view.setTag(viewHolder);
			viewMaps.put(position, view);
		}
		return view;
	}

	public static class ViewHolder {
		public ImageView font_headimg;
		public TextView font_text;
	}

}
