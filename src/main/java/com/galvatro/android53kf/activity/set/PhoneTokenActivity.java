/*
 * Shows a rotating phone token next to a 120-step progress bar that advances once per second.
 * mHandler drives the loop: each phone_token_start message moves the bar one step. When the bar
 * reaches the maximum it restarts at 1, and a new code is computed by Filestool.getPhoneCard from
 * the stored "phone_token" and "time_dif" values. Token events from Tcp53MinaIoDisposeHandler
 * either stop the loop ("close") or reset the bar and token ("change"). initView starts the loop
 * only when "operate_token" is set, and onDestroy removes any queued ticks.
 */
package com.galvatro.android53kf.activity.set;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.Tcp53Service.Tcp53MinaIoDisposeHandler;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.log.CrashApplication;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;

import java.util.Timer;
import java.util.TimerTask;

public class PhoneTokenActivity extends MainFragmentActivity {

	private static PhoneTokenActivity phoneTokenActivity;
	public static final int phone_token_start = 110;
	public static final int phone_token_stop = 120;
	public TextView token;
	public TextView bind;
	public ProgressBar progress;
	public Timer timer;
	public TimerTask timerTask;
	public String TAG = "PhoneTokenActivity";
	public int progressbarMax = 0;
	public String pho_token = "";
	private ConfigManger configManger;
	private CrashApplication crashApplication;
	private static Handler handler;
	private static Context context;
	public static int i = 0;

	private Tcp53MinaIoDisposeHandler tIoDisposeHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_token);

		configManger = ConfigManger.getInstance(this);
		crashApplication = CrashApplication.getApplicationInstance();
		tIoDisposeHandler = new Tcp53MinaIoDisposeHandler(this);
		tIoDisposeHandler.setCallBackTcpLinstener(new PhoneTokenCallbackListener());

		initView();
	}
	public void initView() { 
		token = (TextView) findViewById(R.id.token);
		token.setText(config.getString("phone_card"));
		bind = (TextView) findViewById(R.id.bindStatus);
		progress = (ProgressBar) findViewById(R.id.progressBar1);
		progress.setProgress(0);
		progress.setIndeterminate(false);
		// With a maximum of 120 and one step per second, a new token appears about every two
		// minutes.
		progress.setMax(120);
		progressbarMax = progress.getMax();

		if (ConfigManger.getInstance(context).getBoolean("operate_token")) {

			// The bar resumes from the progress kept by CrashApplication, so the countdown does
			// not restart each time this screen opens.
			progress.setProgress(crashApplication.getProgress());
			bind.setText("已绑定");
			// 启动定时器
			mHandler.sendEmptyMessage(phone_token_start);
		} else {
			progress.setProgress(0);
			bind.setText("未绑定");
			token.setText("");
		}

	}

	/**
	 * 子线程通知
	 */
	class PhoneTokenCallbackListener implements Tcp53MinaIoDisposeHandler.CallBackTcpLinstener {

		@Override
		public void handleCallBack(int Handler_CMD, Object message) {
			switch (Handler_CMD) {
			case Tcp53MinaIoDisposeHandler.Handler_CCDT:
				if ("close".equals(message.toString())) {
					Filestool.ShowToast(PhoneTokenActivity.this, "手机令牌关闭成功");
					// 停止进度定时器
					CrashApplication.stopPhoneTimer();
					bind.setText("未绑定");
					token.setText("");
					// Setting prg to 121 makes the next tick reset the bar to 0 and post no
					// further message, which ends the loop.
					prg = 121;
					mHandler.sendEmptyMessage(phone_token_start);
				} else if ("change".equals(message.toString())) {

					// 停止进度定时器
					CrashApplication.stopPhoneTimer();
					// 清空进度
					crashApplication.setProgress(0);
					// 启动进度定时器
					CrashApplication.startPhoneTimer(configManger
							.getBool("operate_token"));
					// The running loop reads this 0 on its next tick and continues from there. If
					// the new token is empty, the stored phone_card is shown instead.
					progress.setProgress(0);
					String phone_card = Filestool.getPhoneCard(configManger.getString("phone_token"),configManger.getLong("time_dif"));
					if(!TextUtils.isEmpty(phone_card)){
						configManger.setString("phone_card", phone_card);
						token.setText(phone_card);
					}else{
						token.setText(configManger.getString("phone_card"));
					}
				}

				break;

			default:
				break;
			}
		}
	}

	/**
	 * Holds the last step value; 121 is the stop marker set by the close event.
	 */
	private int prg = 1;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case phone_token_start: {
				// 如果进度条==121则进度为0
				if (prg == 121) {
					progress.setProgress(0);
				} else {
					// The step is read back from the bar rather than from prg, so outside resets
					// take effect on the next tick. For example, at 119 the step gives 120, which
					// reaches progressbarMax, so the bar goes to 1 and a fresh token is computed.
					// At 50 the bar simply moves to 51, and the next tick is scheduled one second
					// later.
					prg = progress.getProgress();
					progress.setProgress(++prg);
					Log.i("TimerCount", prg + "");
					if (prg >= progressbarMax) {
						prg = 1;
						progress.setProgress(prg);
						String phone_token = configManger.getString("phone_token");
						long time_dif = configManger.getLong("time_dif");
						pho_token = Filestool.getPhoneCard(phone_token,time_dif);
						token.setText(pho_token);
						mHandler.sendEmptyMessageDelayed(phone_token_start, 1000);
					} else if (prg < progressbarMax) {
						mHandler.sendEmptyMessageDelayed(phone_token_start, 1000);
					}
				}
				break;
			}
			default:
				break;
			}
		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending message stops delayed ticks from touching the views after the
		// activity is gone.
		mHandler.removeMessages(phone_token_start);
	}

}
