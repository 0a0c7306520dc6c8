/*
 * Shows the share settings list. Each row pairs a label from the set_share_wobo_arrary string
 * array with the icon at the same index in Constants.shareIcon. The rows go into a SimpleAdapter
 * keyed by BeginName and IconShare. After the adapter is attached, Filestool sizes the list view
 * from its children.
 */
package com.galvatro.android53kf.activity.set;

import android.os.Bundle;
import android.widget.SimpleAdapter;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.utils.Constants;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.widget.ListViewBychuanshao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分享设置页面
 */
public class ShareActivity extends MainFragmentActivity {
	private static final String TAG = "ShareActivity";
	/**
	 * Map key for the label; SimpleAdapter binds it to item_list_share_set_tv.
	 */
	private static final String BeginName="beginName";
    /**
     * Map key for the icon resource; SimpleAdapter binds it to item_list_share_set_imgv.
     */
    private static final String IconShare="iconshare";
	private ListViewBychuanshao share_set_list;
	private SimpleAdapter adapter;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		
		FindView();
		showItems();
	}
	
	private void FindView(){
		share_set_list=(ListViewBychuanshao) findViewById(R.id.share_set_list);
	}
	
	private void showItems(){
		adapter = new SimpleAdapter(this, getData(), R.layout.item_list_share_set, 
				new String[]{BeginName,IconShare}, new int[]{
                R.id.item_list_share_set_tv,R.id.item_list_share_set_imgv });
		share_set_list.setAdapter(adapter);

        // Called after setAdapter, so the list already has its rows when the helper runs.
        Filestool.setListViewHeightBasedOnChildren(share_set_list);
	}
	
	private List<Map<String, Object>> getData(){
		List<Map<String, Object>> list=new ArrayList<Map<String,Object>>();

		String[] stringArray=getResources().getStringArray(R.array.set_share_wobo_arrary);

		// Indexed in parallel with the labels; it needs at least as many entries as the string
		// array, or stringIcon[i] throws ArrayIndexOutOfBoundsException.
		int[] stringIcon= Constants.shareIcon;
		// One map per label, in array order, so the row order follows the string resource.
		for (int i = 0; i < stringArray.length; i++) {
			Map<String, Object> map=new HashMap<String, Object>();
			map.put(BeginName,stringArray[i]);
			map.put(IconShare, stringIcon[i]);
			list.add(map);
		}
		return list;
	}

	

}
