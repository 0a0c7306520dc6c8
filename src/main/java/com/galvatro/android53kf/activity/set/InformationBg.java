/*
 * Shows a list of selectable background images and saves the user's pick in ConfigManger under
 * "informationBg". onCreate builds a PicAdapter over the array from Filestool.getData. The click
 * listener marks one visible row as selected and stores the matching array entry. onDestroy
 * recycles the image views the adapter kept. The adapter and the click handler each call getData,
 * so both rely on it returning entries in the same order.
 */
package com.galvatro.android53kf.activity.set;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.adapter.PicAdapter;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;

public class InformationBg extends MainFragmentActivity {
	private ListView show_imagebg_list;
	private PicAdapter picAdapter;
	private ConfigManger configManger;

	private static final String TAG = "InformationBg";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information_bg);

		configManger = ConfigManger.getInstance(this);
		FindView();
		showItems();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 回收图片资源
		try {
			// Each row view in the adapter's map carries its ImageView as a tag under
			// Key_information_bg_imgview. Any failure while recycling is only logged, so
			// destruction still completes.
			if (picAdapter != null && picAdapter.getViewMaps() != null) {
				for (View view : picAdapter.getViewMaps().values()) {
					Filestool.RecycleImageView((ImageView) view
							.getTag(R.string.Key_information_bg_imgview));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "" + e.toString());
		}
	}

	private void FindView() {
		show_imagebg_list = (ListView) findViewById(R.id.show_imagebg_list);
		show_imagebg_list.setOnItemClickListener(new listOnItemClickListener());
	}

	private void showItems() {
		picAdapter = new PicAdapter(this, Filestool.getData(this),
				R.layout.item_list_imageinformationbg,
				R.id.set_imageinformationbg_imagev);
		show_imagebg_list.setAdapter(picAdapter);
	}

	class listOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			ImageView set_imageinformationbg_select_imagev;
			// Only visible rows exist as children, so child i stands for adapter position
			// getFirstVisiblePosition() + i. For example, with first visible position 5 and a tap
			// on position 7, child 2 shows the check mark and every other visible child hides it.
			for (int i = 0; i < parent.getChildCount(); i++) {
				set_imageinformationbg_select_imagev = (ImageView) parent
						.getChildAt(i).findViewById(
								R.id.set_imageinformationbg_select_imagev);
				if (parent.getFirstVisiblePosition() + i == position) {
					set_imageinformationbg_select_imagev
							.setVisibility(View.VISIBLE);
					configManger.setString("informationBg",
							Filestool.getData(InformationBg.this)[position]);

				} else {
					set_imageinformationbg_select_imagev
							.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
}
