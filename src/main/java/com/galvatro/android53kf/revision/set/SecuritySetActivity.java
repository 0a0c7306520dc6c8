/*
 * Builds a security settings screen with entries for changing the password and setting security
 * questions, a bind-phone switch, and a switch that turns a dynamic phone token on or off.
 * onCreate asks the server whether a phone is bound, registers a TCP status listener, and then
 * builds the views. Turning the token switch sends an open or close request through doPost, and
 * CallBackListener applies the server's answer. The stored operate_token flag is shared state:
 * initView reads it, and both the HTTP and TCP callbacks write it. While it is on, the runnable
 * ticks the progress bar once a second and shows the current card.
 */
package com.galvatro.android53kf.revision.set;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.bugly.crashreport.inner.InnerAPI;
import com.galvatro.android53kf.R;
import com.galvatro.android53kf.Tcp53Service.Tcp53MinaIoDisposeHandler;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.activity.set.ModifypwActivity;
import com.galvatro.android53kf.activity.set.PhoneTokenActivity;
import com.galvatro.android53kf.adapter.ListSlipButtonAdaper;
import com.galvatro.android53kf.http53client.Http53PostClient;
import com.galvatro.android53kf.listener.ListSlipButtonListener;
import com.galvatro.android53kf.log.CrashApplication;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.widget.ListViewBychuanshao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class SecuritySetActivity extends MainFragmentActivity {

	private ListViewBychuanshao listView;
	private CrashApplication  crashApplication;
	public static int i=0;
	private ConfigManger configManger ;
	private SimpleAdapter adapter;
	public final static int resetPwd = 1;//重设密码
	public final static int setQuestion = 2;//设置验证问题
    private TextView success_tips;//设置，密码重设成功提示
    private ListViewBychuanshao set_open_list;//安全模式开关
    public TextView bind;
    public  TextView token;
    public ProgressBar progress;
    public int progressbarMax=0;
    public String pho_token="";
    /**
     * The value the bar restarts at when a new token cycle begins in the runnable.
     */
    private int prg=1;
    /**
     * The last progress value the runnable set, which is compared against progressbarMax to detect
     * the end of a cycle.
     */
    private int nextProgress=0;
    public Timer timer;
    private final static String BeginName="beginName";
    private Tcp53MinaIoDisposeHandler tcp53MinaIoDisposeHandler;
    private LinearLayout phone_token_layout;
    private ListViewBychuanshao bind_phone;
    private ListSlipButtonAdaper listSlipButtonAdaper;
    private ListSlipButtonAdaper openList;
    private Http53PostClient http53PostClient;
    private Handler handler;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.security_set_layout);
		configManger=ConfigManger.getInstance(this);
		crashApplication=CrashApplication.getApplicationInstance();
		http53PostClient=new Http53PostClient(this);
		// This callback uses listSlipButtonAdaper, which initView assigns later in onCreate.
		http53PostClient.setCallBackListener(new Http53PostClient.CallBackListener() {
			
			@Override
			public void onSuccess(int id, String responseBody) {
				try {
					JSONObject object=new JSONObject(responseBody);
					JSONObject item=object.getJSONObject("server_response");
					JSONObject details =item.getJSONObject("details");
					String action=details.getString("status");
					// Only a status of exactly "n" marks the phone as unbound, and any other
					// status marks it as bound. If the JSON is malformed, the stored flag is left
					// as it was.
					if(action.equals("n")){
						configManger.setBool("bind_phone", false);
						
						
					}else {
						configManger.setBool("bind_phone", true);
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// This runs even after a parse error, so the bind-phone row always redraws from
				// whatever flag is stored.
				listSlipButtonAdaper.notifyDataSetChanged();
			}
			
			@Override
			public void onFailure(int id, String responseBody) {
				
			}
		});
         Map<String, String> params=new HashMap<String, String>();
		 params.put("action", "BindPhone");
		 params.put("account", config.getString("Account"));
		 params.put("app_key", "YOUR_APP_KEY");
		 params.put("cmd", "get");
		 // With no connection the query is skipped and only a toast is shown, so the bind flag
		 // keeps its previous value.
		 if(Filestool.isConnect(InnerAPI.context)){
			 // Request id 1445 is passed along with the request and handed back to onSuccess.
			 http53PostClient.execute(Http53PostClient.BindPhone_URL, params, 1445);
		 }else {
			 Toast.makeText(InnerAPI.context, "未连接网络", Toast.LENGTH_SHORT).show();
		 }
	    tcp53MinaIoDisposeHandler=new Tcp53MinaIoDisposeHandler(this);
	    tcp53MinaIoDisposeHandler.setCallBackTcpLinstener(new StatusChangeListener());
	    configManger.setInt(ConfigManger.CurrentShowing, 1);
		handler=new Handler();
		initView();
		showOpenbar();
	}
    
	private void showOpenbar(){
		 // Each call builds a new adapter with a new OpenNotify. The failure branches and the TCP
		 // close path call this again after rewriting operate_token so that the switch row is
		 // rebuilt.
		 openList=new ListSlipButtonAdaper(new OpenNotify());
		set_open_list.setAdapter(openList);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this, the runnable would keep reposting itself every second after the activity
		// is gone and keep updating its views.
		handler.removeCallbacks(runnable);
	}
	 private void initView(){
		listView=(ListViewBychuanshao) findViewById(R.id.security_list);
		// Row 0 changes the password, row 1 sets the security questions; each returns its code.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					Intent intent=new Intent(SecuritySetActivity.this,ModifypwActivity.class);
					startActivityForResult(intent, resetPwd);
					break;
				case 1:
					startActivityForResult(new Intent(SecuritySetActivity.this, Question_set_activity.class), setQuestion);
					break;

				default:
					break;
				}
				
			}
		});
		// Each row maps the BeginName entry to the row's text view. Rows follow the order of the
		// string array, which the click positions 0 and 1 depend on.
		adapter = new SimpleAdapter(this, getSecurityData(), R.layout.item_list_set, new String[] {
				BeginName }, new int[] {R.id.item_list_set_before_tv});
		listView.setAdapter(adapter);
		Filestool.setListViewHeightBasedOnChildren(listView);
		
		//安全模式
		set_open_list=(ListViewBychuanshao) findViewById(R.id.set_openbar);
		
		success_tips=(TextView) findViewById(R.id.success_on_security);
		success_tips.setVisibility(View.GONE);
		
		phone_token_layout=(LinearLayout) findViewById(R.id.phone_token_layout);
		phone_token_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SecuritySetActivity.this, PhoneTokenActivity.class));
			}
		});
		token=(TextView) findViewById(R.id.token);
		token.setText(config.getString("phone_card"));
		bind=(TextView) findViewById(R.id.bindStatus);
		progress=(ProgressBar) findViewById(R.id.progressBar1);
		progress.setProgress(0);
		progress.setIndeterminate(false);
		progress.setMax(120);
		// Cached so that the runnable can tell when the bar has passed its maximum of 120.
		progressbarMax=progress.getMax();
		// If the token was already enabled, the bar resumes from the progress held by the
		// application and starts ticking at once. Otherwise the token views are cleared and
		// hidden.
		if(ConfigManger.getInstance(this).getBoolean("operate_token")){//重新打开应用后
			progress.setProgress(crashApplication.getProgress());
	     phone_token_layout.setVisibility(View.VISIBLE);
			handler.post(runnable);
		}else {
			progress.setProgress(0);
			bind.setText("未绑定");
			token.setText("");
		   phone_token_layout.setVisibility(View.GONE);
	}
		//绑定手机
		bind_phone=(ListViewBychuanshao) findViewById(R.id.bind_phone);
		listSlipButtonAdaper=new ListSlipButtonAdaper(new ListSlipButtonListener(this,
				new String[]{"bind_phone"}, new String[]{"绑定手机"}));
		bind_phone.setAdapter(listSlipButtonAdaper);
		
	}

	 

	/**
	 * Returns one single-entry map for each string in security_list_array. An empty array gives an
	 * empty list, and so an empty menu.
	 */
	private List<Map<String, Object>> getSecurityData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		String[] listName = getResources().getStringArray(R.array.security_list_array);
		for (int i = 0; i < listName.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(BeginName, listName[i]);
			list.add(map);
		}
		return list;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The tip is chosen by the result code the child activity returns, not by the request
		// code. A result of 1 shows the password message, a result of 2 shows the question
		// message, and any other result leaves the tip hidden.
		switch (resultCode) {
		case resetPwd:
			success_tips.setVisibility(View.VISIBLE);
			success_tips.setText("密码重设成功!");
			break;
		case setQuestion:
			success_tips.setVisibility(View.VISIBLE);
			success_tips.setText("问题验证设置成功!");
			break;

		default:
			break;
		}
	}
	//安全模式开关
	public void doPost(String operate ,int what) {
		// Each call creates its own client. The what value (1016 to open, 1017 to close) is the id
		// CallBackListener switches on.
		Http53PostClient httpClient = new Http53PostClient(this);
		Map<String, String> params = new HashMap<String, String>();
		params.put("app_key", "YOUR_APP_KEY");
		params.put("action", "DynamicToken");
		params.put("id6d", ConfigManger.getInstance(this).getString("UserId"));
		params.put("companyId", ConfigManger.getInstance(this).getString("CompanyId"));
		params.put("deviceId",	Filestool.getDeviceIdS(this));
		params.put("operate", operate);
		httpClient.setCallBackListener(new CallBackListener());
		httpClient.execute(Http53PostClient.SaasUrlLGI, params,what);
	}
    //开关key
	public String[] getOpenkeys() {
		return getResources().getStringArray(R.array.set_open_dynamic_doken_key);
	}
	public String[] getOpenItems(){
		return getResources().getStringArray(R.array.set_open_dynamic_doken);
	}
	class CallBackListener implements Http53PostClient.CallBackListener {

		@Override
		public void onSuccess(int id, String responseBody) {
			switch (id) {
			case 1016:
				// Only a body of exactly "ok" counts as success. On success the token card is
				// computed from phone_token and time_dif and stored as phone_card before the
				// runnable starts, because every tick reads phone_card.
				if ("ok".equals(responseBody)) {
					Filestool.ShowToast(SecuritySetActivity.this, "开启手机令牌成功");
					configManger.setBool(
							"operate_token", true);
					CrashApplication.startPhoneTimer(configManger.getBool(
									"operate_token"));
					String token = configManger.getString("phone_token");
					long time_difs = configManger.getLong("time_dif");
					String phoneCard = Filestool.getPhoneCard(token, time_difs);
					configManger.setString("phone_card", phoneCard);
					progress.setProgress(0);
					handler.post(runnable);
					phone_token_layout.setVisibility(View.VISIBLE);
				} else {// 开启失败
					configManger.setBool(
							"operate_token", false);
					showOpenbar();
					Filestool.ShowToast(SecuritySetActivity.this, "开启手机令牌失败，请重试");
				}
				break;
			case 1017:
				if ("ok".equals(responseBody)) {// 操作成功
					// On a successful close, the phone timer and the runnable are both stopped and
					// the token views are cleared, which mirrors the state initView sets up when
					// the flag is off.
					CrashApplication.stopPhoneTimer();
					configManger.setBool("operate_token", false);
					Filestool.ShowToast(SecuritySetActivity.this, "关闭手机令牌成功");
					handler.removeCallbacks(runnable);
					progress.setProgress(0);
					token.setText("");
					bind.setText("未绑定");
					phone_token_layout.setVisibility(View.GONE);
				} else {// 操作失败
					configManger.setBool(
							"operate_token", true);
					showOpenbar();
					Filestool.ShowToast(SecuritySetActivity.this, "关闭手机令牌失败，请重试!");
				}
				break;
				
			default:
				break;
			}
		}

		@Override
		public void onFailure(int id, String responseBody) {
			// A request that failed on the way takes the refused branch: the switch goes back.
			onSuccess(id, responseBody);
		}
		 
	}
	
	/**
	 * Both constructors pass this activity's open keys and labels to the base listener. The
	 * no-argument form also turns off the base listener's toast.
	 */
	class OpenNotify extends ListSlipButtonListener{
		String operate="";
		public OpenNotify(Activity context, String[] keys, String[] items) {
			super(context, keys, items);	
		}
		public OpenNotify() {
			this(SecuritySetActivity.this, SecuritySetActivity.this.getOpenkeys(),
					SecuritySetActivity.this.getOpenItems());
			this.setShowToast(false);
		}
		
		 
		@Override
		public void onSwitched(boolean isSwitchOn,View simpleSwitchButton,int position) {
			if (isSwitchOn) {
				operate="open";
				doPost(operate,1016);
			} else {
				operate="close";
				doPost(operate,1017);
			}
		
			}
		}
	
	/**
	 * Each tick shows the stored phone_card, marks the token as bound, and moves the bar up by
	 * one. Until the bar passes 120 it reposts itself one second later, so a full cycle takes
	 * about 120 seconds.
	 */
	Runnable runnable=new Runnable() {

		@Override
		public void run() {
			token.setText(configManger.getString("phone_card"));
			bind.setText("已绑定");
			nextProgress=progress.getProgress()+1;
			progress.setProgress(nextProgress);
			// ProgressBar clamps progress to its max of 120, so nextProgress only exceeds it on the
			// tick after the bar is full (120 + 1 = 121). That tick starts a new cycle at 1 and
			// derives a fresh card from phone_token and time_dif.
			if (nextProgress <= progressbarMax) {
				handler.postDelayed(runnable, 1000);
			}else {
				progress.setProgress(0);
				// The bar is reset to 0 and then set to prg (1), so the new cycle counts as its
				// first tick.
				progress.setProgress(prg);
				String myphone_token=configManger.getString("phone_token");
				long time_difs=configManger.getLong("time_dif");
				pho_token=Filestool.getPhoneCard(myphone_token, time_difs);
				token.setText(pho_token);
				// The new cycle's first tick is posted without a delay.
				handler.post(runnable);
			}
			
		}
	};
	/**
	 * Handles token-state messages pushed over the TCP connection. Only Handler_CCDT with the text
	 * "close" has an effect, and any other command or text is ignored.
	 */
	class StatusChangeListener implements Tcp53MinaIoDisposeHandler.CallBackTcpLinstener {
		@Override
		public void handleCallBack(int Handler_CMD, final Object message) {
			String operate = "";
			switch (Handler_CMD) {
			case Tcp53MinaIoDisposeHandler.Handler_CCDT:
				operate = message.toString();
				// A close pushed from the server does the same work as a successful close request,
				// and also rebuilds the switch, because no tap on the switch started it.
				if ("close".equals(operate) ) {//手机令牌改变
						CrashApplication.stopPhoneTimer();
						configManger.setBoolean("operate_token", false);
						openList=new ListSlipButtonAdaper(new OpenNotify());
						set_open_list.setAdapter(openList);
						Filestool.ShowToast(SecuritySetActivity.this, "手机令牌关闭成功");
						handler.removeCallbacks(runnable);
						progress.setProgress(0);
						bind.setText("未绑定");
						token.setText("");
						phone_token_layout.setVisibility(View.GONE);
				}
				break;
				
			}
		}
	}
}
