/*
 * Collects a phone number for registration, checks its format and the terms checkbox, saves the
 * number under the "Account" config key and posts an "APY" request with code 1001 through
 * Http53PostClient. The other clickable texts open the login screen, or open Web53client with the
 * "IntentKeyTitle" and "IntentKeyUrl" extras to show the terms page or the company sign-up page.
 * Each view gets its own btnClick instance, and every instance routes the click by view id, so one
 * listener class serves all four views.
 */
package com.galvatro.android53kf.activity.loginmodule;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.http53client.Http53PostClient;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.web.Web53client;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 注册,手机号码输入界面
 */
public class Registered extends MainFragmentActivity {

	private EditText ltreg_inputphonenum_edt;

	private CheckBox ltreg_Agreed_ckbx;// 同意使用条款 复选框

	private Button ltreg_registered_btn;// 注册 按钮
	private ConfigManger configManger;
	private TextView ltreg_turntologin_tv;//立即登录
	private TextView ltreg_agreed_policy_tv;//使用条款
	private TextView ltreg_registered_company_tv2;//企业用户注册
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registered);
		configManger=ConfigManger.getInstance(this);
		// FindView must run after setContentView, because findViewById searches the inflated
		// layout; before it, the lookups return null and the setOnClickListener calls throw.
		FindView();
	}

	// 找控件
	private void FindView() {
		ltreg_registered_btn = (Button) findViewById(R.id.ltreg_registered_btn);
		ltreg_registered_btn.setOnClickListener(new btnClick());

		ltreg_inputphonenum_edt = (EditText) findViewById(R.id.ltreg_inputphonenum_edt);

		ltreg_Agreed_ckbx = (CheckBox) findViewById(R.id.ltreg_Agreed_ckbx);
	
		ltreg_turntologin_tv=(TextView) findViewById(R.id.ltreg_turntologin_tv);
		ltreg_turntologin_tv.setOnClickListener(new btnClick());
		
		ltreg_agreed_policy_tv=(TextView) findViewById(R.id.ltreg_agreed_policy_tv);
		ltreg_agreed_policy_tv.setOnClickListener(new btnClick());
		
		ltreg_registered_company_tv2=(TextView) findViewById(R.id.ltreg_registered_company_tv2);
		ltreg_registered_company_tv2.setOnClickListener(new btnClick());
	}

	/**
	 * 按钮按下事件,点击后,判断输入的手机号码是否准确,复选框是否选中,通过后请求获取验证码
	 * 
	 */
	class btnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Only the four views given a btnClick reach this switch, so the default branch is a
			// no-op guard.
			switch (v.getId()) {
	
			case R.id.ltreg_turntologin_tv://跳转至登录页面
				startLoginActivity();
				break;
				
			case R.id.ltreg_registered_btn://注册按钮事件
				requestValidationCode();
				break;
				
			case R.id.ltreg_agreed_policy_tv://查看使用条款
				startAgreementHtml();
				
				break;

			case R.id.ltreg_registered_company_tv2://注册的是企业用户
				startCompanyRegisterHtml();
				break;
			default:
				break;
			}
		}
	}	
	
	
	/**企业用户注册网页*/
	private void startCompanyRegisterHtml()
	{
		Intent intent=new Intent(this,Web53client.class);
		intent.putExtra("IntentKeyTitle", "企业用户注册");
		intent.putExtra("IntentKeyUrl", "http://www.vendor.example/?controller=reg&code=2534500");
		startActivity(intent);
		
	}
	/**用户使用协议*/
	private void startAgreementHtml()
	{
		Intent intent=new Intent(this,Web53client.class);
		intent.putExtra("IntentKeyTitle", "服务条款");
		intent.putExtra("IntentKeyUrl", "file:///android_asset/html/service_agreement.html");
		startActivity(intent);
	}
	/**跳转至登录页面*/
	private void startLoginActivity() {
		Intent intentStartLogin=new Intent(Registered.this,LoginActivity.class);
		startActivity(intentStartLogin);
		// Finishing removes the registration screen from the back stack, so pressing back on the
		// login screen does not return here.
		finish();
	}
	
	
	//验证手机号码并请求验证码
	private void requestValidationCode()
	{
		// The pattern needs exactly 11 digits: 13x, 17x, 15x with x not 4, 180 or 185 to 189, then
		// 8 more digits. For example, 13812345678 passes, while 15412345678 and the 10-digit
		// 1381234567 fail.
		String sPhoneNum = ltreg_inputphonenum_edt.getText().toString();
		// 判断输入的手机号码是否合格
		boolean bIsPhonenum = Pattern
				.matches("^((13[0-9])|(17[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$",
						sPhoneNum);// 验证手机号码
		// 判断输入的手机号码不合格,让用户重新输入
		if (!bIsPhonenum) {
			// Focus moves to the field before setError so the error popup is shown next to it.
			ltreg_inputphonenum_edt.requestFocus();
			ltreg_inputphonenum_edt.setError("请确认11位电话号码填写正确");
		} // 验证同意协议是否已经点击
		else {
			if (ltreg_Agreed_ckbx.isChecked()) {
				// The account is saved before the request is sent, so the next screens can read
				// "Account" from config even if the request later fails.
				configManger.setString("Account", sPhoneNum);
				Map<String, String> params = new HashMap<String, String>();
				params.put("cmd", "APY");
				params.put("account", sPhoneNum);
				// 获取验证码
				Http53PostClient http53PostClient = new Http53PostClient(this);
				http53PostClient.execute(Http53PostClient.URLlogin, params,
						1001);
			} else {
				Filestool.ShowToast(this, "请查看使用条款,并勾选同意.");
			}
		}
	}

}
