/*
 * Shows the stored account, runs a 60-second countdown, and sends a 6-digit code as a "VEF"
 * request with code 1002 and the constantKey taken from the intent. When the countdown reaches
 * zero the resend text becomes clickable. A resend restarts the countdown and posts "REF" with
 * code 1008 when constantKey equals Http53PostClient.FGT_CODE, and "REA" with code 1003 otherwise.
 * The countdown task and the click handlers share the timer, secondsLeft and the resend text's
 * clickable state.
 */
package com.galvatro.android53kf.activity.loginmodule;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.http53client.Http53PostClient;
import com.galvatro.android53kf.utils.ConfigManger;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * 注册,读取验证码界面
 */
public class ValidationPhone extends MainFragmentActivity {

	private TextView ltreg_time_tv;

	private EditText ltval_inputvalidationnum_edt;

	private TextView ltreg_agreed_policy_tv;// 重新发送

	private TextView ltval_phonenum_msg_2;// 电话号码

	private Button ltval_inputvalidationnum_btn;// 下一步

	/**
	 * Counts down by one on each tick and is put back to 60 only when it reaches zero.
	 */
	private int secondsLeft = 60;
	private Timer timer;// 计时器
	private String _60timeout_msg;

	/**
	 * Defaults to 0 when the extra is absent, which selects the REA resend branch.
	 */
	private int constantKey;// 区分找回密码与注册的获取验证码
	private ConfigManger configManger;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_validation_phone);
		configManger = ConfigManger.getInstance(this.getApplicationContext());
		FindView();
		InitData();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent must come before InitData so getIntent returns the new extras when constantKey
		// is read.
		setIntent(intent);
		InitData();
	}
	private void InitData() {
		// InitData does not reset secondsLeft, so a new intent that arrives mid-countdown
		// continues from the current value; for example, at 30 the next text shows 29.
		constantKey = getIntent()
				.getIntExtra("HTTP_FGT_PASSWORD_KEY", 0);
		_60timeout_msg = this.getResources().getString(R.string._60timeout_msg);
		// 60秒计时
		if (timer != null)// a new intent's countdown replaces the running one
			timer.cancel();
		timer = new Timer();
		// The task runs with no initial delay and then every 1000 ms. Because secondsLeft is decremented
		// before display, the first text shows 59.
		timer.schedule(new timeTask(), 0, 1000);
	}

	private void FindView() {
		ltreg_time_tv = (TextView) findViewById(R.id.ltreg_time_tv);

		ltval_inputvalidationnum_btn = (Button) findViewById(R.id.ltval_inputvalidationnum_btn);
		ltval_inputvalidationnum_btn.setOnClickListener(new clickbtn());

		ltval_phonenum_msg_2 = (TextView) findViewById(R.id.ltval_phonenum_msg_2);
		// The account text is set only here, so onNewIntent does not refresh it.
		ltval_phonenum_msg_2.setText(configManger.getString("Account"));
		
		ltval_inputvalidationnum_edt = (EditText) findViewById(R.id.ltval_inputvalidationnum_edt);
		ltreg_agreed_policy_tv = (TextView) findViewById(R.id.ltreg_agreed_policy_tv);
		ltreg_agreed_policy_tv.setOnClickListener(new clickbtn());
		// setClickable(false) must follow setOnClickListener, because setting a listener makes the
		// view clickable again.
		ltreg_agreed_policy_tv.setClickable(false);
		ltreg_agreed_policy_tv.setTextColor(this.getResources().getColor(
				R.color.gray8A8A8A));
	}

	// 重新获取验证码
	private void RestartValidation() {
		// 60秒计时
		timer = new Timer();
		// The old timer needs no cancel here: the resend text is clickable only after the
		// countdown task has already cancelled it at zero.
		timer.schedule(new timeTask(), 0, 1000);

		// 验证码提交后再次不可点击,待60秒倒数后可点击
		ltreg_agreed_policy_tv.setClickable(false);
		ltreg_agreed_policy_tv.setTextColor(this.getResources().getColor(
				R.color.gray8A8A8A));
		Map<String, String> params = new HashMap<String, String>();
		// 判断是找回密码还是注册获取验证码,找回密码,constantKey=1010
		Http53PostClient http53PostClient=new Http53PostClient(this);
		// The branch follows the flow that opened this screen: the password-recovery key chooses
		// REF and code 1008, and any other value chooses REA and code 1003.
		if (constantKey == Http53PostClient.FGT_CODE) {
			// 找回密码重新获取验证码
			params.put("cmd", "REF");
			params.put("account", configManger.getString("Account"));
			// 重新获取验证码
			http53PostClient.execute(Http53PostClient.URLlogin, params, 1008);
		} else {
			// 重新获取验证码
			params.put("cmd", "REA");
			params.put("account", configManger.getString("Account"));
			http53PostClient.execute(Http53PostClient.URLlogin, params, 1003);
		}
	}

	/**
	 * 请求验证码的点击事件,判断输入的验证码是否合格,合格后发送给服务器
	 * 
	 */
	class clickbtn implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ltval_inputvalidationnum_btn://输入验证码,点击下一步
				// 将用户输入的验证码发送给服务器
				sendValidationCode();
				break;

			case R.id.ltreg_agreed_policy_tv://重新获取验证
				RestartValidation();
				break;

			default:
				break;
			}

		}

	}

	private void sendValidationCode() {
		// Exactly six digits are accepted; for example, "123456" passes, while "12345" and
		// "12a456" fail.
		String sValidationNum = ltval_inputvalidationnum_edt.getText()
				.toString();

		// 监测验证码是否合格
		boolean bIsValidationnum = Pattern.matches("\\d{6}", sValidationNum);// 验证码为6位数字
		if (bIsValidationnum) { // 合格,发送验证码
			Map<String, String> params = new HashMap<String, String>();
			params.put("cmd", "VEF");
			params.put("account", configManger.getString("Account"));
			params.put("vefCode", sValidationNum);
			//发送验证码
			Http53PostClient http53PostClient=new Http53PostClient(this);
			// constantKey is passed along with the request so that handling of the reply can tell
			// password recovery from registration.
			http53PostClient.execute(Http53PostClient.URLlogin, params, 1002,constantKey);
		} else { // 不合格,重新提交
			ltval_inputvalidationnum_edt.requestFocus();
			ltval_inputvalidationnum_edt.setError("请输入6位正确的验证码");
		}
	}

	// 记时器
	class timeTask extends TimerTask {
		@Override
		public void run() {
			// TimerTask runs on the timer's own thread. Views are only changed on the UI thread,
			// and secondsLeft is also changed only there.
			ValidationPhone.this.runOnUiThread(new Runnable() {// 更改ui 使用runOnUiThread
								@Override
								public void run() {
									// On the tick where the value reaches 0, the text shows 0 and
									// the timer is cancelled from inside its own task, which stops
									// further ticks.
									secondsLeft--;
									ltreg_time_tv.setText(String.format(
											_60timeout_msg, secondsLeft));
									if (secondsLeft <= 0) {
										timer.cancel();
										// secondsLeft is reset to 60 so the next resend starts a full
										// 60-second countdown.
										secondsLeft = 60;
										// Re-enabling the resend text also restores its selector
										// colours, undoing the grey set in FindView and
										// RestartValidation.
										ltreg_agreed_policy_tv
												.setClickable(true);
										ltreg_agreed_policy_tv
												.setTextColor(getResources().getColorStateList(R.drawable.textclickselector));
									}
								}
							});

		}
	}
}
