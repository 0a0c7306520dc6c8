/*
 * Searches for a standalone contact by text and opens a result screen with the server reply.
 * onCreate builds the TCP handler and registers the title-bar save button as the search trigger,
 * and onStart attaches the reply callback. The button sends a QUSR message with the trimmed input
 * and shows a loading dialog. The callback forwards a 105002 reply to ContactSearchResultActivity
 * and closes this screen.
 */
package com.galvatro.android53kf.activity.contact;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.Tcp53Response.Tcp53QUSRResponse;
import com.galvatro.android53kf.Tcp53Service.MessageManager;
import com.galvatro.android53kf.Tcp53Service.Tcp53MinaIoDisposeHandler;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.activity.fragment.fragmentTitle;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Log;
import com.galvatro.android53kf.utils.ShowLoad;
import com.galvatro.android53kf.widget.EdittextCanClear;

/**
 * 查询独立联系人
 */

public class SearchAloneContactActivity extends MainFragmentActivity {

	private static final String TAG = "SearchAloneContactActivity";
	public static final String MsgQUSR = "MsgQUSR";
	private ConfigManger configManger;
	private EdittextCanClear searchalone_contact_edt;
	Dialog loadDialog;
	private Tcp53MinaIoDisposeHandler tcp53MinaIoDisposeHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_alone_contact);
		configManger = ConfigManger.getInstance(SearchAloneContactActivity.this);
		// Created here so it exists before onStart registers the reply callback on it.
		tcp53MinaIoDisposeHandler = new Tcp53MinaIoDisposeHandler(SearchAloneContactActivity.this);
		FindView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Set on every start, so the callback is attached again whenever the screen comes back to
		// the foreground.
		tcp53MinaIoDisposeHandler
				.setCallBackTcpLinstener(new TcpMinaIoCallBack());
	}

	private void FindView() {
		// The search button lives in the title fragment, so its clicks reach this class through
		// the listener registered here.
		fragmentTitle.registeredLinstener(new fragmentSearchBtn());
		searchalone_contact_edt = (EdittextCanClear) findViewById(R.id.searchalone_contact_edt);
	}

	class fragmentSearchBtn implements fragmentTitle.onSaveBtnClickListener {

		@Override
		public void onSaveBtnClick() {
			Log.logD(TAG, "回调-查询独立联系人");
			// Trimmed so that input of only spaces counts as empty and is refused; for example "
			// ab " is sent as "ab".
			String searchContact = searchalone_contact_edt.getText().toString().trim();
			if ("".equals(searchContact)) {
				searchalone_contact_edt.requestFocus();
				searchalone_contact_edt.setError("输入不能为空，请重新输入!");
			} else {
				// A new dialog replaces the field on each search, and the callback dismisses
				// whichever one was shown last.
				loadDialog = ShowLoad.createLoadingDialog(SearchAloneContactActivity.this, "数据加载中，请稍后...",
						true);
				loadDialog.show();

				String tcp53MsgQUSR = MessageManager.getQUSRbody(SearchAloneContactActivity.this, searchContact);
				MessageManager.sendJsonMessage(tcp53MsgQUSR);
			}
		}
	}

	/**	Tcp的回调处理
	 */
	class TcpMinaIoCallBack implements Tcp53MinaIoDisposeHandler.CallBackTcpLinstener {

		@Override
		public void handleCallBack(int Handler_CMD, Object message) {
			// Dismissed before the switch, so every callback code clears the loading dialog, not
			// only the one handled below; before the first search there is none.
			if (loadDialog != null)
				loadDialog.dismiss();
			// Only 105002 is acted on; any other code just closes the dialog and leaves the form
			// open.
			switch (Handler_CMD) {
			case 105002:
				Tcp53QUSRResponse tc = (Tcp53QUSRResponse) message;
				Intent intent = new Intent();
				intent.setClass(SearchAloneContactActivity.this, ContactSearchResultActivity.class);

				Bundle bundle = new Bundle();
				// The result screen has to read the reply under this same string key.
				bundle.putSerializable("IntentKey_tcpQUSR", tc);
				intent.putExtras(bundle);
				startActivity(intent);
				// Finished so that pressing back on the result screen skips this search form.
				finish();
				break;
			}
		}
	}

}
