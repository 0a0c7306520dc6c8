/*
 * Second step of picking an area: rebuilds the Province from the JSON in the Intent_city extra,
 * lists its cities and sets the title to the province name. A tap builds the area text and returns
 * it to the caller in the "save_listmyinformation" extra with RESULT_OK. TcpAreaCallback handles
 * the Handler_EUSR event by writing the area into the User row for the stored UserId, showing the
 * outcome in a toast and returning the same result.
 */
package com.galvatro.android53kf.activity.set;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.Tcp53Service.Tcp53MinaIoDisposeHandler;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.activity.fragment.fragmentTitle;
import com.galvatro.android53kf.adapter.AreaAdapterCity;
import com.galvatro.android53kf.area.Province;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.widget.ListViewBychuanshao;

public class SetMyAreaCity extends MainFragmentActivity {
	private ListViewBychuanshao set_myareacity_list;
	private Province province;

	public static final String Intent_city = "Intent_City";

	private ConfigManger configManger;
	private SqlDbMethod dbMethod;
	private AreaAdapterCity areaAdapterCity;

	private String area;

	private Tcp53MinaIoDisposeHandler tcp53MinaIoDisposeHandler;
	/**
	 * area 地区
	 */
	private static final String TAG = "SetMyAreaCity", key = "area";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_my_area_city);
		FindView();
		InitData();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// province stays null when the extra is missing or fails to parse, and then the title is
		// left unchanged.
		if (province != null) {
			fragmentTitle.setText(province.name);
		}
	}

	private void FindView() {
		set_myareacity_list = (ListViewBychuanshao) findViewById(R.id.set_myareacity_list);
		set_myareacity_list.setOnItemClickListener(new onItemclick());
	}

	private void InitData() {
		try {
			String provinceJson = getIntent().getStringExtra(Intent_city);
			// With an empty or missing extra no adapter is set and the list stays empty. Parse
			// errors are only logged.
			if (!TextUtils.isEmpty(provinceJson)) {

				Gson gson = new Gson();
				province = gson.fromJson(provinceJson, Province.class);

				areaAdapterCity = new AreaAdapterCity(this, province.cities);
				set_myareacity_list.setAdapter(areaAdapterCity);
			}
		} catch (Exception e) {
			Log.e(TAG, "InitData:" + e.toString());
		}
	}

	class onItemclick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (parent.getId()) {
			case R.id.set_myareacity_list:
				// The area text is the province and city names joined by "#", so province "A" with
				// city "B" gives "A#B".
				area = province.name + "#" + province.cities.get(position).name;
				// For province id "82", and for any id where "81".endsWith(id) holds, the city
				// part is dropped and only the province name is returned.
				if ("82".equals(province.id) || "81".endsWith(province.id)) {
					area = province.name;
				}

				// 传回到上一个activity
				Intent data = new Intent();
				data.putExtra("save_listmyinformation", area);
				SetMyAreaCity.this.setResult(Activity.RESULT_OK, data);
				finish();
				break;
			default:
				break;
			}
		}

	}

	class TcpAreaCallback implements Tcp53MinaIoDisposeHandler.CallBackTcpLinstener {

		@Override
		public void handleCallBack(int Handler_CMD, Object message) {
			switch (Handler_CMD) {
			case Tcp53MinaIoDisposeHandler.Handler_EUSR:
				boolean b = dbMethod
						.execSQL(
								"update User set area = ? where userid =?",
								new String[] { area,
										configManger.getString("UserId") });
				// The boolean from execSQL only picks the toast; the area is returned and the
				// screen closed either way.
				if (b) {
					Filestool.ShowToast(SetMyAreaCity.this, "修改成功");
				} else {
					Filestool.ShowToast(SetMyAreaCity.this, "修改失败");
				}
				// 传回到上一个activity
				Intent data = new Intent();
				data.putExtra("save_listmyinformation", area);
				SetMyAreaCity.this.setResult(Activity.RESULT_OK, data);
				SetMyAreaCity.this.finish();
				break;
			default:
				break;
			}
		}
	}

}
