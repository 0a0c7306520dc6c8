/*
 * Searches for a company by text and opens its detail page with the server reply. onCreate builds
 * the TCP handler, publishes this instance through a static field and registers the title-bar save
 * button as the search trigger. onStart attaches the reply callback. The button sends a QCOM
 * message with the trimmed input while a loading dialog shows. For code 105014 the callback opens
 * CompanyContactDetailInfoActivity and finishes, or shows a toast when the reply is null.
 */
package com.galvatro.android53kf.activity.contact;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.Tcp53Response.Tcp53QCOMResponse;
import com.galvatro.android53kf.Tcp53Service.MessageManager;
import com.galvatro.android53kf.Tcp53Service.Tcp53MinaIoDisposeHandler;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.activity.fragment.fragmentTitle;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.utils.Log;
import com.galvatro.android53kf.utils.ShowLoad;
import com.galvatro.android53kf.widget.EdittextCanClear;

public class SearchCompanyActivity extends MainFragmentActivity {
	private static final String TAG = "SearchCompanyActivity";
	/**
	 * Static, so it holds the most recently created instance for code outside this class; it is
	 * set in onCreate and is not cleared in this class.
	 */
	private static Activity activity;

	public static Activity getActivity() {
		return activity;
	}

	private ConfigManger configManger;
	private EdittextCanClear searchCompany_contact_edt;
	private Dialog loadDialog;
	private Tcp53MinaIoDisposeHandler tcp53MinaIoDisposeHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_company);

		configManger = ConfigManger.getInstance(SearchCompanyActivity.this);
		tcp53MinaIoDisposeHandler = new Tcp53MinaIoDisposeHandler(
				SearchCompanyActivity.this);
		activity = this;
		FindView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-attached on every start and relies on onCreate having already created the handler.
		tcp53MinaIoDisposeHandler
				.setCallBackTcpLinstener(new TcpMinaIoCallBack());
	}

	private void FindView() {
		fragmentTitle.registeredLinstener(new fragmentSearchBtn());
		searchCompany_contact_edt = (EdittextCanClear) findViewById(R.id.searchCompany_contact_edt);
	}

	class fragmentSearchBtn implements fragmentTitle.onSaveBtnClickListener {

		@Override
		public void onSaveBtnClick() {
			Log.logD(TAG, "回调-查询企业好友");
			String searchCompanyContact = searchCompany_contact_edt.getText()
					.toString().trim();
			// An empty or whitespace-only entry is flagged on the field itself and nothing is sent
			// to the server.
			if ("".equals(searchCompanyContact)) {
				searchCompany_contact_edt.requestFocus();
				searchCompany_contact_edt.setError("输入不能为空，请重新输入!");
			} else {
				loadDialog = ShowLoad.createLoadingDialog(
						SearchCompanyActivity.this, "数据加载中，请稍后...", true);
				loadDialog.show();

				String tcp53MsgQCOM = MessageManager.getQCOMbody(
						SearchCompanyActivity.this, searchCompanyContact);
				MessageManager.sendJsonMessage(tcp53MsgQCOM);
			}
		}
	}

	/**
	 * Tcp的回调处理
	 */
	class TcpMinaIoCallBack implements Tcp53MinaIoDisposeHandler.CallBackTcpLinstener {

		@Override
		public void handleCallBack(int Handler_CMD, Object message) {
			// The dialog is cleared for any callback code, including ones that fall through to
			// default; before the first search there is none.
			if (loadDialog != null)
				loadDialog.dismiss();
			switch (Handler_CMD) {
			case 105014:
				// A null reply means no company matched, so the screen stays open for the user to
				// change the query and search again.
				if (message != null) {
					// 搜索成功后，跳转到企业详细资料页
					Tcp53QCOMResponse tcpqcom = (Tcp53QCOMResponse) message;
					Intent intent = new Intent(SearchCompanyActivity.this,
							CompanyContactDetailInfoActivity.class);
					Bundle bundle = new Bundle();
					// Using the detail activity's own key constant keeps the sender and the reader
					// of this extra in agreement.
					bundle.putSerializable(CompanyContactDetailInfoActivity.IntentKey_tcpQCOM, tcpqcom);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				} else {
					Filestool.ShowToast(SearchCompanyActivity.this, "没有匹配的企业");
				}
				break;

			default:
				break;
			}
		}

	}

}
