/*
 * Lets the user change the account password. The three EdittextCanClear fields each get their own
 * textWatcher, which clears the mismatch tip while the user types. The confirm button runs
 * completeMPWInfo, which checks the inputs, salts and hashes the new password, and posts it
 * through Http53PostClient with request code 1011. ModifyPwdListener treats a reply of exactly
 * "201" as success: it sets the SecuritySetActivity.resetPwd result and closes. Any other reply
 * only shows a failure toast.
 */
package com.galvatro.android53kf.activity.set;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.activity.main.Main53kf;
import com.galvatro.android53kf.http53client.Http53PostClient;
import com.galvatro.android53kf.log.MD5Util;
import com.galvatro.android53kf.revision.set.SecuritySetActivity;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.widget.EdittextCanClear;

import java.util.HashMap;
import java.util.Map;

public class ModifypwActivity extends MainFragmentActivity {
	private EdittextCanClear set_mpw_old_edt, set_mpw_new1_edt,
			set_mpw_new2_edt;
	private TextView set_mpw_complete_btn, cancel_text,
			different_pwd;
	private ConfigManger configManger;

	private static final String TAG = "ModifypwActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifypw);
		try {
			configManger = ConfigManger
					.getInstance(getApplicationContext());
			FindView();
		} catch (Exception e) {
			Log.e(TAG, TAG + ":" + e.toString());
		}
	}

	private void FindView() {
		set_mpw_old_edt = (EdittextCanClear) findViewById(R.id.set_mpw_old_edt);
		set_mpw_old_edt.addTextChangedListener(new textWatcher());

		set_mpw_new1_edt = (EdittextCanClear) findViewById(R.id.set_mpw_new1_edt);
		set_mpw_new1_edt.addTextChangedListener(new textWatcher());

		set_mpw_new2_edt = (EdittextCanClear) findViewById(R.id.set_mpw_new2_edt);
		set_mpw_new2_edt.addTextChangedListener(new textWatcher());

		// 完成按钮
		set_mpw_complete_btn = (TextView) findViewById(R.id.reset_pwd);
		// 设置监听事件
		set_mpw_complete_btn.setOnClickListener(new onBtnClickListener());

		// 取消按钮
		cancel_text = (TextView) findViewById(R.id.cancel_text);
		cancel_text.setOnClickListener(new onBtnClickListener());

		different_pwd = (TextView) findViewById(R.id.different_pwd_tips);
	}

	class textWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The tip is cleared only while one of the three password fields has focus.
			if (set_mpw_old_edt.hasFocus() || set_mpw_new1_edt.hasFocus()
					|| set_mpw_new2_edt.hasFocus()) {
				different_pwd.setText("");
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}

	/**
	 * Checks run in order and stop at the first failure, which focuses the field and shows the
	 * error on it. The count from Filestool.getWordCount must be 6 to 14 inclusive,
	 * Filestool.isHasKongge must return false, and the text must not be all digits. For example,
	 * "abc12" fails on length, while "12345678" passes length but is rejected as all digits.
	 */
	private boolean CheckPassWord(String passWord, EditText edit) {
		int iPassword = Filestool.getWordCount(passWord);
		if (iPassword < 6) {
			edit.requestFocus();
			edit.setError("密码至少6位");
			return false;
		} else if (iPassword > 14) {
			edit.requestFocus();
			edit.setError("密码不能多于14位");
			return false;
		} else if (Filestool.isHasKongge(passWord)) {
			edit.requestFocus();
			edit.setError("不能包含非法字符");
			return false;
		} else if (passWord.matches("[0-9]+")) {
			  
			edit.requestFocus();
			edit.setError("密码不能用纯数字");
			return false;
		}
		return true;
	}

	// 点击操作
	class onBtnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.reset_pwd:
				completeMPWInfo();
				break;
			case R.id.cancel_text:
				ModifypwActivity.this.finish();
				break;
			default:
				break;
			}
		}
	}

	private void completeMPWInfo() {
		String spasswordOld = set_mpw_old_edt.getText().toString();
		String sPassword1 = set_mpw_new1_edt.getText().toString();
		String sPassword2 = set_mpw_new2_edt.getText().toString();
		// Any empty field stops here with a toast, before the length or match checks run.
		if (spasswordOld.isEmpty() || sPassword1.isEmpty()
				|| sPassword2.isEmpty()) {
			Filestool.ShowToast(this, "密码不能为空!");
			return;
		}
		// Only the first new password goes through CheckPassWord; the second one is only compared
		// with it for equality below.
		if (!CheckPassWord(sPassword1, set_mpw_new1_edt))
			return;
		 
		if(sPassword1.equals(sPassword2))
		{  
			// Filestool.isAllWordAndNum is a second character check on the new password. When it
			// fails, the error is shown on the first new-password field and nothing is sent.
			if (Filestool.isAllWordAndNum(sPassword1)) {
				Map<String, String> params = new HashMap<String, String>();
				// A fresh 4-character salt is made for each request and sent alongside the hash,
				// which is MD5(MD5(new) + salt). The old password is sent as typed.
				String salt = Filestool.genRandomString(4);

				params.put("action", "account");
				params.put("account", configManger.getString("Account"));
				params.put("oldpassword", spasswordOld);
				params.put("password", MD5Util.MD5(MD5Util.MD5(sPassword1) + salt));
				params.put("app_key", "YOUR_APP_KEY");
				params.put("salt", salt);
				params.put("operate", "update");

				Http53PostClient http53PostClient = null;
				// The client is bound to the main screen activity when it exists, and otherwise to
				// this activity.
				if (Main53kf.getMain53Activity() != null) {
					http53PostClient = new Http53PostClient(
							Main53kf.getMain53Activity());
				} else {
					http53PostClient = new Http53PostClient(this);

				}

				// The plain new password is also put into the client's temp map, but only if that
				// map exists.
				if (http53PostClient.getTempHashMap() != null) {
					http53PostClient.getTempHashMap().put("newPassWord",
							sPassword1);
				}

				http53PostClient
						.setCallBackListener(new ModifyPwdListener());
				http53PostClient.execute(Http53PostClient.SaasUrlLGI, params, 1011);
			} else {
				set_mpw_new1_edt.requestFocus();
				set_mpw_new1_edt.setError("不能包含汉字等");
			}

		}
		else {
			// The span colours characters 3 through 10 of the different_password_tip string, so
			// that string must be at least 11 characters long or setSpan throws.
			SpannableStringBuilder style=new SpannableStringBuilder(getResources().getString(R.string.different_password_tip));
			ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(R.color.forget_tip_color));
			style.setSpan(redSpan, 3, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
			different_pwd.setText(style);
		}

	}

	class ModifyPwdListener implements Http53PostClient.CallBackListener {

		@Override
		public void onSuccess(int postCode, String jsonResult) {
			switch (postCode) {
			case 1011:
				// Success is matched only against the exact reply text "201".
				if ("201".equals(jsonResult)) {
					Filestool.ShowToast(ModifypwActivity.this, "密码修改成功!");

					Intent intent = new Intent(ModifypwActivity.this,
							SecuritySetActivity.class);
					setResult(SecuritySetActivity.resetPwd, intent);  
					ModifypwActivity.this.finish();
				}else {
					Filestool.ShowToast(ModifypwActivity.this, "密码修改失败，请重新设置!");
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onFailure(int postCode, String jsonResult) {

		}

	}

}
