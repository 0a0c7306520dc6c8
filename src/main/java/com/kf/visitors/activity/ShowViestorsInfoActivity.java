/*
 * Shows one visitor's details from the intent and lets an agent open the visitor's pages or invite
 * the visitor to a chat. onCreate inflates the layout, findView wires the views and listeners, and
 * initData then fills them from the entity. The address and source URL stay hidden unless the
 * matching permission value is "admin" or "1". Taps on the source or current-page field go through
 * openWeb, which blocks a second open within one second. The talk button sends an invitation and
 * then disables itself.
 */
package com.kf.visitors.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.kf.visitors.entity.VistorsEntity;
import com.kf.visitors.service.Tcp53AccMinaIoDisposeHandler;
import com.galvatro.android53kf.R;
import com.galvatro.android53kf.Tcp53Service.MessageManager;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.activity.chat.ChatFriend;
import com.galvatro.android53kf.activity.chat.WebViewActivity;
import com.galvatro.android53kf.activity.fragment.fragmentTitle;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.widget.ListViewBychuanshao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ShowViestorsInfoActivity extends MainFragmentActivity {
	private TextView item_vistors_from_value, item_vistors_searchType_value,
			item_vistors_keyWord_value, item_vistors_address_value,
			item_vistors_currentPage_value, item_vistors_pageCount_value,
			item_vistors_ip_value;
	private Button talkWithVistors;
	private ListViewBychuanshao listview;
	/**
	 * Read from the "entity" intent extra in initData; onStart and the click handlers all use it,
	 * so the activity expects that extra to be present.
	 */
	private VistorsEntity entity;
	private TextView title;
	private List<Map<String, String>> listMap = new ArrayList<Map<String, String>>();
	private ConfigManger configManger;
	private String result;
	private Tcp53AccMinaIoDisposeHandler tcp53AccMinaIoDisposeHandler;
	/**
	 * Set by exitBy2Click and reset one second later by its Timer; while it is true, openWeb
	 * ignores taps.
	 */
	private Boolean isShow = false;
	/**
	 * Starts true and is cleared only in openTalkPage; while it is true, a permitted tap on the
	 * talk button sends an invitation.
	 */
	private boolean isOpen = true;
	private Dialog loadDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_vistors_info);
		configManger = ConfigManger.getInstance(this);
		findView();
		initData();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, after onCreate has loaded the entity, so the shared title shows the
		// visitor's name.
		fragmentTitle.setText(entity.getVistorsName());
	}

	private void findView() {
		item_vistors_from_value = (TextView) findViewById(R.id.item_vistors_from_value);
		item_vistors_searchType_value = (TextView) findViewById(R.id.item_vistors_searchType_value);
		item_vistors_keyWord_value = (TextView) findViewById(R.id.item_vistors_keyWord_value);
		item_vistors_address_value = (TextView) findViewById(R.id.item_vistors_address_value);
		item_vistors_currentPage_value = (TextView) findViewById(R.id.item_vistors_currentPage_value);
		item_vistors_pageCount_value = (TextView) findViewById(R.id.item_vistors_pageCount_value);
		item_vistors_ip_value = (TextView) findViewById(R.id.item_vistors_ip_value);

		// Both fields share one listener class, which reads the URL from the tapped view's own
		// text, so whatever initData wrote there is what opens.
		item_vistors_from_value.setOnClickListener(new openWebView());
		item_vistors_currentPage_value.setOnClickListener(new openWebView());
		talkWithVistors = (Button) findViewById(R.id.talk_with_vistors);
		talkWithVistors.setOnClickListener(new forciblyTalk());
	}

	/**
	 * 强制通话
	 */
	class forciblyTalk implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Only the values "admin" and "1" allow the invitation; any other value shows a toast
			// and stops.
			String permission = configManger.getString("permission");
			if (!permission.equals("admin") && !permission.equals("1")) {
				Filestool.ShowToast(ShowViestorsInfoActivity.this,
						getResources().getString(R.string.no_permission));
				return;
			}

			if (isOpen) {
				invitationSession();
			}
		}

	}

	/**
	 * 打开网页查看当前访问连接
	 */
	class openWebView implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.item_vistors_from_value:
				String formUrl = ((TextView) v).getText().toString();
				openWeb(formUrl);
				break;
			case R.id.item_vistors_currentPage_value:
				String currentPageUrl = ((TextView) v).getText().toString();
				openWeb(currentPageUrl);
				break;

			default:
				break;
			}
		}

	}

	private void initData() {
		entity = (VistorsEntity) getIntent().getSerializableExtra("entity");
		// Each field has its own permission key; a value other than "admin" or "1" shows the
		// placeholder text instead of the data.
		if("admin".equals(configManger.getString("fkdq_permission")) || "1".equals(configManger.getString("fkdq_permission"))){
			item_vistors_address_value.setText(entity.getAddress());
		}else{
			item_vistors_address_value.setText("暂无权限");
		}
		if("admin".equals(configManger.getString("fkly_permission")) || "1".equals(configManger.getString("fkly_permission"))){
			item_vistors_from_value.setText(entity.getFormUrl());
		}else{
			item_vistors_from_value.setText("暂无权限");
			// The placeholder is no address, so tapping it opens no page.
			item_vistors_from_value.setOnClickListener(null);
		}
		item_vistors_searchType_value.setText(entity.getSearchType());
		item_vistors_keyWord_value.setText(entity.getKeyWord());
		item_vistors_currentPage_value.setText(entity.getCurrentPage());
		// Concatenated with an empty string because setText with an int would be read as a string
		// resource id.
		item_vistors_pageCount_value.setText(entity.getPageCount() + "");
		item_vistors_ip_value.setText(entity.getIp());
	}

	/**
	 * 打开网页
	 * 
	 * @param url
	 */
	private void openWeb(String url) {
		synchronized (url) {
			// The first tap opens the page and starts a one-second window; a second tap inside it
			// opens nothing, so a quick double tap gives one WebViewActivity.
			if (!exitBy2Click()) {
				Intent intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
			}
		}
	}

	/**
	 * 发起会话邀请
	 */
	private void invitationSession() {
		// Builds an IVT body from the visitor's khid and IP, with "2" and an empty string as the
		// last two arguments, wraps it as a visitor message and sends it.
		MessageManager
				.sendMessageToVistors(
						this,
						MessageManager.getVistorsMessage(
								this,
								MessageManager.getIVTbody(this,
										entity.getKhid(), entity.getIp(), "2", "")));
		Filestool.ShowToast(this, "邀请成功，请耐心等待建立通话");
		// Disabled after one send so that repeated taps send no more invitations.
		talkWithVistors.setEnabled(false);
	}

	private void openTalkPage() {
		if (loadDialog != null && loadDialog.isShowing()) {
			loadDialog.dismiss();
		}
		// From here the talk button no longer sends invitations; its label changes to the continue
		// text and the chat screen opens with the visitor's khid as user id.
		isOpen = false;
		talkWithVistors.setText(getResources().getString(R.string.talk_continue));
		Intent openChat = new Intent(this, ChatFriend.class);
		openChat.putExtra("nickname", "访客:" + entity.getVistorsName());
		openChat.putExtra("userid", entity.getKhid());
		startActivity(openChat);
	}

	/**
	 * Returns false and arms the guard on the first call, and true for any call within the next
	 * 1000 ms. Example: taps at 0 ms and 400 ms give false, then true; a tap at 1200 ms gives
	 * false again because the timer has reset the flag.
	 */
	private boolean exitBy2Click() {
		if (!isShow) {
			isShow = true;
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isShow = false;
				}
			}, 1000);
			return false;
		} else {
			return true;
		}
	}

}
