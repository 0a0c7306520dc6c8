/*
 * First step of picking an area: lists the provinces parsed by areaUnit.parseCitys and opens
 * SetMyAreaCity for the tapped province. The province is passed as Gson JSON in the Intent_city
 * extra. When the city screen returns RESULT_OK, this activity forwards the same result and data
 * to its caller, notifies showPopupWindowCrm if it has a handler, and closes.
 */
package com.galvatro.android53kf.activity.set;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.Tcp53Service.Tcp53MinaIoDisposeHandler;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.adapter.AreaAdapter;
import com.galvatro.android53kf.area.Province;
import com.galvatro.android53kf.area.areaUnit;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.showPopupWindowCrm;
import com.galvatro.android53kf.widget.EditTextLimitByWord;

import java.util.List;

public class SetMyArea extends MainFragmentActivity {
	private ListView set_myarea_list;
	private List<Province> provinces;
	private ConfigManger configManger;
	private SqlDbMethod dbMethod;
	private AreaAdapter areaAdapter;

	private EditTextLimitByWord set_myarea_edt;

	private String area;

	private Tcp53MinaIoDisposeHandler tcp53MinaIoDisposeHandler;
	/**
	 * area 地区
	 */
	private static final String TAG = "SetMyArea", key = "area";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_my_area);
		FindView();
		getArea();
	}

	private void FindView() {
		set_myarea_list = (ListView) findViewById(R.id.set_myarea_list);
	}

	private void getArea() {
		provinces = areaUnit.parseCitys(this);
		areaAdapter = new AreaAdapter(this, provinces);
		set_myarea_list.setAdapter(areaAdapter);
		set_myarea_list.setOnItemClickListener(new onItemClick());
	}

	private void startCityActivity(Province province) {
		Intent intent = new Intent(SetMyArea.this, SetMyAreaCity.class);
		Gson gson = new Gson();
		// The Province is sent as a JSON string extra; SetMyAreaCity parses it back into the same
		// class.
		String provinceJson = gson.toJson(province);
		intent.putExtra(SetMyAreaCity.Intent_city, provinceJson);
		startActivityForResult(intent, 1000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked, not request 1000. Any result other than RESULT_OK, such
		// as backing out of the city list, leaves the user on the province list.
		switch (resultCode) {
		case Activity.RESULT_OK:
			setResult(Activity.RESULT_OK, data);
			if (showPopupWindowCrm.getHandler() != null) {
				Message msg = Message.obtain();
				// The message uses what 10088 and carries the whole result Intent, whose
				// "save_listmyinformation" extra holds the chosen area.
				msg.what = 10088;
				msg.obj = data;
				showPopupWindowCrm.getHandler().sendMessage(msg);
			}
			finish();
			break;
		default:
			break;
		}
	}

	class onItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (parent.getId()) {
			case R.id.set_myarea_list:
				// Positions map straight into provinces because the adapter was built on the same
				// list.
				startCityActivity(provinces.get(position));
				break;
			default:
				break;
			}
		}
	}

}
