/*
 * Edits a chat visitor's CRM record. It reads the visitor id and a note from the intent and the
 * agent and company ids from stored settings, asks the CRM server for an existing record, and
 * fills a form the agent can change. Each request is signed with an MD5 key over a salt, the JSON
 * payload and both ids. All replies reach one callback keyed by request code: 1022 lookup, 1023
 * add, 1024 edit. A successful save updates the local nickname, tells the chat screen the new name
 * and closes the activity.
 */
package com.galvatro.android53kf.revision.talk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.activity.chat.ChatFriend;
import com.galvatro.android53kf.activity.set.SetMyArea;
import com.galvatro.android53kf.http53client.Http53PostClient;
import com.galvatro.android53kf.log.MD5Util;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CrmActivity extends MainFragmentActivity implements
		View.OnClickListener {

	private EditText crm_more_info;
	private EditText crm_phone_num;
	private EditText crm_email;
	private EditText crm_name;
	private TextView crm_area;
	private TextView crm_tips;
	private Button cancel_crm_btn;
	private Button add_crm_btn;
	// 默认为没找到
	private boolean isFound = false;

	/**
	 * name, area, phone_num and email are filled only by the lookup reply, so they are still null
	 * when initView runs and those fields start empty.
	 */
	private String name;
	private String area;
	private String id6d;
	private String companyid;
	private String phone_num;
	private String email;
	private String more_info;
	/**
	 * Visitor id from the intent extra "userid". It is used in the lookup, in the saved JSON, and
	 * as the row key when the local nickname is updated.
	 */
	private String guestid;
	private ConfigManger configManger;
	private SqlDbMethod sqlDbMethod;

	/**
	 * Sent as at_province and at_city on save. They are set by the lookup reply or by the area
	 * picker, and stay empty strings if neither runs.
	 */
	private String province = "";
	private String city = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_activity_layout);
		configManger = ConfigManger.getInstance(this);
		sqlDbMethod = SqlDbMethod.getInstance(this);
		// getdata must run before requestGuestInfo because the lookup is signed with id6d and companyid.
		// The lookup reply arrives later through the callback and overwrites what initView sets
		// now.
		getdata();
		requestGuestInfo();
		initView();
	}

	/**
	 * ConfigManger returns "" for ids that were never stored, and those values still go into the
	 * signature and request bodies.
	 */
	private void getdata() {
		guestid = getIntent().getStringExtra("userid");
		more_info = getIntent().getStringExtra("crm_info");// 备注传过来
		id6d = configManger.getString(ConfigManger.UserID);
		companyid = configManger.getString(ConfigManger.CompanyId);
	}

	private void requestGuestInfo() {
		com.google.gson.JsonObject object = new com.google.gson.JsonObject();
		object.addProperty("guest_id", guestid);
		String data = object.toString();
		Http53PostClient post = new Http53PostClient(this);
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		// 签名
		String salt = "YOUR_SIGN_SALT";
		String strs = salt + data + id6d + companyid;
		String key = MD5Util.MD5(strs);
		params.put("guest_id", guestid);
		params.put("id6d", id6d);
		params.put("company_id", companyid);
		post.setCallBackListener(new CrmGetCallBackListener());
		post.execute(Http53PostClient.CrmUrl + "action=getGuestInfo&key=" + key,
				params, 1022);
	}

	private void initView() {
		crm_name = (EditText) findViewById(R.id.crm_name);
		crm_name.setText(name);

		crm_area = (TextView) findViewById(R.id.crm_area);
		crm_area.setText(area);

		crm_email = (EditText) findViewById(R.id.crm_email);
		crm_email.setText(email);

		crm_phone_num = (EditText) findViewById(R.id.crm_phone_num);
		crm_phone_num.setText(phone_num);

		crm_more_info = (EditText) findViewById(R.id.crm_more_info);
		crm_more_info.setText(more_info);

		cancel_crm_btn = (Button) findViewById(R.id.cancel_crm);
		cancel_crm_btn.setOnClickListener(this);

		add_crm_btn = (Button) findViewById(R.id.add_crm);
		add_crm_btn.setOnClickListener(this);

		crm_area.setOnClickListener(this);

		crm_tips = (TextView) findViewById(R.id.crm_tips);
		// 主要实现中间的变颜色的效果
		SpannableStringBuilder spBuilder = new SpannableStringBuilder(crm_tips
				.getText().toString());
		ForegroundColorSpan purple = new ForegroundColorSpan(
				getResources().getColor(R.color.purple_color));
		// Colours characters 12 through 15 of the layout's tip text, which must be at least 16
		// characters long for these indexes.
		spBuilder.setSpan(purple, 12, 16,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		crm_tips.setText(spBuilder);
	}

	// 添加的时候刷新数据库本地的客户名称
	private void resetName() {
		// Called only after the server confirms a save. If the User row update succeeds, the chat
		// screen's handler gets change_vistor_name with the new name and the activity closes.
		// Otherwise a toast is shown and the screen stays open for a retry.
		boolean flag = sqlDbMethod
				.execSQL("update User set nickname = ? where userid =?",
						new String[] { crm_name.getText().toString(), guestid });
		if (flag) {
			Message msg = ChatFriend.getChatHandler().obtainMessage();
			msg.what = ChatFriend.change_vistor_name;
			msg.obj = crm_name.getText().toString();
			ChatFriend.getChatHandler().sendMessage(msg);
			finish();
		} else {
			Filestool.ShowToast(this, "数据错误，请重试");
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.crm_area:
			String province = crm_area.getText().toString();
			startmyarea(province);
			break;
		case R.id.cancel_crm:
			this.finish();
			break;
		case R.id.add_crm:
			// isFound becomes true only when the lookup reply finds a record, so a save made
			// before that reply arrives goes out with code 1023.
			sendCrmPost(isFound);
			break;
		default:
			break;
		}
	}

	@Override
	public void finish() {
		// Every close, including cancel and a successful save, reports CRM_NAME_CHANGE to the
		// caller.
		Intent intent = new Intent(this, ChatFriend.class);
		setResult(ChatFriend.CRM_NAME_CHANGE, intent);
		super.finish();
	}

	private void sendCrmPost(boolean find) {

		// Checks stop at the first failure with a toast. The name is required; email and phone may
		// be empty but must pass the Filestool checks if filled.
		if (TextUtils.isEmpty(crm_name.getText().toString())) {
			Filestool.ShowToast(this, "请输入姓名");
		} else if (!TextUtils.isEmpty(crm_email.getText().toString())
				&& !Filestool.isEmail(crm_email.getText().toString())) {
			Filestool.ShowToast(this, "请输入正确的邮箱");
		} else if (!TextUtils.isEmpty(crm_phone_num.getText().toString())
				&& !Filestool.isMobileNO(crm_phone_num.getText().toString())) {
			Filestool.ShowToast(this, "请输入正确的手机号");
		} else {
			com.google.gson.JsonObject object = new com.google.gson.JsonObject();
			object.addProperty("guest_id", guestid);
			object.addProperty("name", crm_name.getText().toString());
			object.addProperty("mobile", crm_phone_num.getText().toString());
			object.addProperty("email", crm_email.getText().toString());
			object.addProperty("at_province", province);
			object.addProperty("at_city", city);
			object.addProperty("remark", crm_more_info.getText().toString());
			String data = object.toString();
			Http53PostClient post = new Http53PostClient(this);

			// 签名
			String salt = "YOUR_SIGN_SALT";
			String Strs = salt + data + id6d + companyid;
			String key = MD5Util.MD5(Strs);

			LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			params.put("data", data);
			params.put("id6d", id6d);
			params.put("company_id", companyid);
			post.setCallBackListener(new CrmGetCallBackListener());
			// Both branches post to editGuest; only the request code differs, and it chooses the
			// add or edit success toast in the callback.
			if (find) {// 如果找到，修改

				post.execute(
						Http53PostClient.CrmUrl + "action=editGuest&key="
								+ key, params, 1024);
			} else {

				Log.i("----crm", Http53PostClient.CrmUrl + "action=editGuest");
				post.execute(
						Http53PostClient.CrmUrl + "action=editGuest&key="
								+ key, params, 1023);
			}
		}
	}

	/**
	 * 选择地区
	 */
	private void startmyarea(String area) {
		Intent areaIntent = new Intent();
		areaIntent.setClass(this, SetMyArea.class);
		areaIntent.putExtra("save_listmyinformation", area);
		startActivityForResult(areaIntent, 1008);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1008:
			if (resultCode == RESULT_OK) {
				// The picker returns "province#city" or a single name. "A#B" sets province A and
				// city B and shows "A B". "A" sets province A and an empty city.
				String country = data.getStringExtra("save_listmyinformation");

				if (country.contains("#")) {
					String area[] = country.split("#");
					province = area[0];
					city = area[1];
					country = province + " " + city;
				} else {
					province = country;
					city = "";
				}
				crm_area.setText(country);

			}
			break;
		}
	}

	/**
	 * A reply that cannot be parsed is only logged, leaving the form and isFound unchanged.
	 */
	class CrmGetCallBackListener implements Http53PostClient.CallBackListener {
		public void onSuccess(int requestCode, String result) {
			switch (requestCode) {
			case 1022:
				JSONObject jsonOb;
				try {
					jsonOb = new JSONObject(result);
					String status = jsonOb.getString("status");
					int code = jsonOb.getInt("code");
					String msg = jsonOb.getString("msg");
					String data = jsonOb.getString("data");

					// Only status "200" with code 0 and a msg other than "not found" counts as a
					// found record. A "not found" reply leaves isFound false, so the next save is
					// an add.
					if ("200".equals(status)) {
						if (code == 0) {
							if (!"not found".equals(msg)) {
								JSONObject jsonOb2 = new JSONObject(data);
								name = jsonOb2.getString("name");// 姓名
								crm_name.setText(name);

								phone_num = jsonOb2.getString("mobile");// 手机号
								crm_phone_num.setText(phone_num);

								email = jsonOb2.getString("email");// 邮箱
								crm_email.setText(email);

								province = jsonOb2.getString("province");
								city = jsonOb2.getString("city");

								String address = jsonOb2.getString("address");
								String zipcode = jsonOb2.getString("zipcode");
								String remark = jsonOb2.getString("remark");
								// Joined without a separator, unlike the picker's "A B"; the
								// separate fields still hold both parts for the next save.
								area = province + city;
								crm_area.setText(area);

								// The server remark goes in front of the note from the intent:
								// remark "VIP" and note "called" give "VIPcalled".
								more_info = remark
										+ crm_more_info.getText().toString();
								crm_more_info.setText(more_info);
								isFound = true;
								add_crm_btn.setText("确定修改");
							}

						}
					} else if ("error".equals(status)) {
						// In error replies, code 0 is shown as a failed verification and any other
						// code as a data error.
						if (code == 0) {
							Filestool.ShowToast(CrmActivity.this, "验证失败");
						} else {
							Filestool.ShowToast(CrmActivity.this, "数据错误，请重试");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			case 1023:
				// 点了添加之后的返回处理
				try {
					jsonOb = new JSONObject(result);
					String status = jsonOb.getString("status");
					int code = jsonOb.getInt("code");
					if ("200".equals(status)) {
						// 验证成功
						Filestool.ShowToast(CrmActivity.this, "添加成功");
						resetName();
					} else if ("error".equals(status)) {
						if (code == 0) {
							Filestool.ShowToast(CrmActivity.this, "验证失败");
						} else {
							Filestool.ShowToast(CrmActivity.this, "数据错误，请重试");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;

			case 1024:
				// 点击修改之后的返回处理
				try {
					jsonOb = new JSONObject(result);
					String status = jsonOb.getString("status");
					int code = jsonOb.getInt("code");
					if ("200".equals(status)) {
						// 验证成功
						Filestool.ShowToast(CrmActivity.this, "修改成功");
						resetName();
					} else if ("error".equals(status)) {
						if (code == 0) {
							Filestool.ShowToast(CrmActivity.this, "验证失败");
						} else {
							Filestool.ShowToast(CrmActivity.this, "数据错误，请重试");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;

			default:
				break;
			}

		}

		public void onFailure(int requestCode, String result) {
		}
	}
}
