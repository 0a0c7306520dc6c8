/*
 * Lets the user set a new password for the account stored under "Account", checks it locally, then
 * posts a "PWD" request with code 1007. InitData creates a static handler that other classes reach
 * through getResetPasswordHandler. When a message with what 1007 arrives, the activity logs in
 * with the saved account and the password kept from the submit. Logging in deactivates the stored
 * account records, posts "LGN" with code 1005 and stops Tcp53ConnectService.
 */
package com.galvatro.android53kf.activity.loginmodule;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.SQL;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.Tcp53Service.Tcp53ConnectService;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.http53client.Http53PostClient;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;

import java.util.HashMap;
import java.util.Map;

public class ResetPassWord extends MainFragmentActivity implements Handler.Callback{

	private ConfigManger configManger;
	private Button reset_password_btn;
	private TextView reset_password_account_tv;
	private EditText reset_password1_edt;
	private EditText reset_password2_edt;
	/**
	 * This field is static so other classes can reach it through the getter; each onCreate
	 * replaces it with a handler bound to the newest instance.
	 */
	private static Handler resetPasswordHandler;
	/**
	 * This is set only after the PWD request is issued, and handleMessage reads it. A 1007 message
	 * that arrives before any submit would log in with a null password.
	 */
	private String password;
	
	/**
	 * Returns null until some instance has run InitData.
	 */
	public static Handler getResetPasswordHandler() {
		return resetPasswordHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pass_word);
		configManger=ConfigManger.getInstance(this);
		FindView();
		InitData();
	}
	
	private void FindView(){
		reset_password_btn=(Button) findViewById(R.id.reset_password_btn);
		reset_password_btn.setOnClickListener(new btnClick());
		
		reset_password_account_tv=(TextView) findViewById(R.id.reset_password_account_tv);
		
		reset_password1_edt=(EditText) findViewById(R.id.reset_password1_edt);
		reset_password2_edt=(EditText) findViewById(R.id.reset_password2_edt);
	}
	
	private void InitData(){
		reset_password_account_tv.setText("账号："+ConfigManger.getInstance(this.getApplicationContext()).getString("Account"));
		resetPasswordHandler=new Handler(this);
	}
	
	class btnClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.reset_password_btn://完成
				completeResetpassword();
				break;
			default:
				break;
			}
		}
	}
	
	//完成重置密码
	private void completeResetpassword(){
		// The checks run in a fixed order and the first failure wins: length, spaces or illegal
		// characters, digits only, match with the second field, then letters and digits only. For
		// example, "abc12" fails on length, "12345678" fails as digits only, and "abcd1234" with
		// "abcd123" fails as a mismatch.
		String sPassword1=reset_password1_edt.getText().toString();
		String sPassword2=reset_password2_edt.getText().toString();
		//判断输入的密码是否合法
		int iPassword=Filestool.getWordCount(sPassword1);

		// Length is measured by Filestool.getWordCount, not String.length, and the allowed range
		// is 6 to 14 inclusive.
		if (iPassword<6){
			reset_password1_edt.requestFocus();
			reset_password1_edt.setError("密码至少6位");
			}
		else if (iPassword>14) {
			reset_password1_edt.requestFocus();
			reset_password1_edt.setError("密码不能多于14位");
		}				//判断密码是否有空格,以及非法字符
		else if (Filestool.isHasKongge(sPassword1)) {
			reset_password1_edt.requestFocus();
			reset_password1_edt.setError("不能包含非法字符");
		}//不能用纯数字做密码

		else if(sPassword1.matches("[0-9]+"))
		{
			reset_password1_edt.requestFocus();
			reset_password1_edt.setError("密码不能用纯数字");
		}
	else if(sPassword1.equals(sPassword2)) {//验证两次密码是否一致
				//验证输入是否全部为字母或数字
				if (Filestool.isAllWordAndNum(sPassword1)) {
					Map<String, String> params = new HashMap<String, String>();		
					params.put("cmd", "PWD");
					params.put("account", configManger.getString("Account"));
					params.put("password", sPassword1);
					//重置密码
					Http53PostClient http53PostClient=new Http53PostClient(this);
					http53PostClient.execute(Http53PostClient.URLlogin, params, 1007);
					// The password is stored after the request is sent, so handleMessage can use
					// it when the 1007 reply is posted.
					password=sPassword1;
				}
				else {
					reset_password1_edt.requestFocus();
					reset_password1_edt.setError("不能包含汉字等");
				}
			}
			else {
				reset_password1_edt.requestFocus();
				reset_password1_edt.setError("2次输入密码不一致");
			}
		}	
	@Override
	public boolean handleMessage(Message msg) {
		// Returning false for other codes lets the Handler fall back to its own handleMessage,
		// which does nothing for a plain Handler.
		boolean bResult=false;
		switch (msg.what) {
		case 1007://登录
			login(configManger.getString("Account"), password);//登录
			bResult=true;
			break;
		default:
			break;
		}
		return bResult;
	}
	
	//重置密码成功,重新登录
		private void login(String account, String password) {
			// Old saved accounts are deactivated before the new login request goes out.
			SqlDbMethod.getInstance(getApplicationContext()).execSQL(SQL.SQLUserinfo.update_userinfo_isUsed);// 将已存的登录账号记录停用
			Map<String, String> params = new HashMap<String, String>();
			params.put("cmd", "LGN");
			params.put("account", account);
			params.put("password", password);
	         //登录账号
	      	Http53PostClient http53PostClient=new Http53PostClient(this);
	      	http53PostClient.execute(Http53PostClient.URLlogin, params, 1005);
	         //停止连接服务
	        Filestool.TryStopService(this, Tcp53ConnectService.class.getName());
	     

		}
}
