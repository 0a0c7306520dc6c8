/*
 * Draws the main screen's title bar: it sets the title and which buttons show for the current tab,
 * and lets the user switch between online and offline through a popup under the status area. The
 * views, context, handler and tab id are static, so other classes can call ChangBtnView, HideView,
 * showView and getHandler without an instance; FindView must have run first, or those static
 * methods hit null views. The stored "state" value in ConfigManger drives the status dot and
 * label. A popup choice posts the new state with OkHttp and, only when the server answers "OK",
 * saves it and repaints on the UI thread. Messages 100 and 101 sent to the handler toggle the
 * visitor select label.
 */
package com.galvatro.android53kf.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.activity.main.Main53kf;
import com.kf.visitors.activity.WebVistorsActivity;
import com.galvatro.android53kf.http53client.Http53PostClient;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Constants;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class fragmentMainTitle extends Fragment implements View.OnClickListener,Handler.Callback{
	/**
	 * Replaced on every onAttach(Context) and onCreate, so getHandler returns the newest
	 * instance's handler, or null before the first attach.
	 */
	private static Handler handler;
	private static RelativeLayout main;
	private static TextView main_title;
	private static LinearLayout talk_set;
	private static TextView vistor_pick;
	private static ImageView shaoyishao;
	private static Context context;
	private LinearLayout zaixianlayout;
	public static final int STE = 0x6f;
	private ImageView zaixiangouiv;
	private ImageView lixiangouiv;
	private LinearLayout lixianlayout;
	private Http53PostClient http53PostClient;
	private ConfigManger configManager;
	private static TextView statetv;
	private static ImageView circleiv;
	private static ImageView jiantouiv;
	private static RelativeLayout talk_layout;
	/**
	 * Filled by getLocationOnScreen: screen x at index 0, screen y at index 1.
	 */
	private int[] location = new int[2];
	private PopupWindow popupWindow;
	/**
	 * Set once, when the popup is first built, from its measured content size; used to right-align
	 * it under the anchor.
	 */
	private int popupwidth = 0;
	private int popupHight = 0;
	public static Handler getHandler(){
		return handler;
	}
	private boolean isShow = false;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The static context is what onCreate, the popup and the network callbacks use, so it must
		// be set before onCreate runs.
		fragmentMainTitle.context = context;
		handler = new Handler(this);
	}
	/**
	 * Neither this start value nor the "lianxiren" set in onCreate matches "huihua" or "dongtai",
	 * so until a tab is chosen ChangBtnView falls to its last branch.
	 */
	private static String tabId ="talk";
	/**
	 * Re-shows the bar if HideView hid it, then picks title and buttons by tab; for example,
	 * "dongtai" shows the visitor select button and hides the status area and the extra button.
	 */
	public static void ChangBtnView(String tab){
		fragmentMainTitle.tabId = tab;
		if(View.GONE==main.getVisibility()){
			showView();
		}
		if("huihua".equals(tabId)){
			main_title.setText("会话");
			shaoyishao.setVisibility(View.VISIBLE);
			talk_layout.setVisibility(View.VISIBLE);
			vistor_pick.setVisibility(View.GONE);
			Log.i("---0或一",""+ConfigManger.getInstance(context).getInt("state"));
			// State 0 gives the red dot and offline label; any other stored value gives green and
			// online.
			if(ConfigManger.getInstance(context).getInt("state")==0){
				circleiv.setImageResource(R.drawable.red_circle_shape);
				statetv.setText("离线");
			}else{
				circleiv.setImageResource(R.drawable.green_circle_shape);
				statetv.setText("在线");
			}
			
		}else if("dongtai".equals(tabId)){
			main_title.setText("访客");
			talk_layout.setVisibility(View.GONE);
			shaoyishao.setVisibility(View.GONE);
			vistor_pick.setVisibility(View.VISIBLE);
		}else{
			main_title.setText("我");
			shaoyishao.setVisibility(View.GONE);
			talk_layout.setVisibility(View.GONE);
			vistor_pick.setVisibility(View.GONE);
		}
		
	}
	public static void HideView(){
		main.setVisibility(View.GONE);
	}
	public static void showView(){
		main.setVisibility(View.VISIBLE);
	}
	public static String getTabId(){
		return tabId;
	}
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		fragmentMainTitle.context = activity;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentMainTitle.tabId ="lianxiren";
		handler = new Handler(this);
		// Both helpers take the static context, which onAttach has already set because attach
		// always precedes create.
		configManager=ConfigManger.getInstance(context);
		http53PostClient=new Http53PostClient(context);
		http53PostClient.setCallBackListener(new MyCallbackListener());
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main_title, container,false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up here, after onCreateView has returned the inflated layout, so
		// getView is not null.
		FindView();
	}
	public void FindView(){
		main = (RelativeLayout) getView().findViewById(R.id.fragment_main);
		main_title=(TextView) getView().findViewById(R.id.main_title);
		talk_set = (LinearLayout) getView().findViewById(R.id.btn_talk);
		vistor_pick=(TextView )getView().findViewById(R.id.btn_vistor);
		vistor_pick.setOnClickListener(new btnClick());
		shaoyishao=(ImageView) getView().findViewById(R.id.shaoyishao);
		talk_layout=(RelativeLayout) getView().findViewById(R.id.talk_pick_layout);
		statetv=(TextView)getView().findViewById(R.id.statetv);
		circleiv=(ImageView)getView().findViewById(R.id.circleiv);
		jiantouiv=(ImageView)getView().findViewById(R.id.jiantouiv);
		// The arrow's resting position is turned 180 degrees, held by fillAfter; opening the popup
		// turns it back to 0.
		startAnimation(jiantouiv,0f,180f);
		talk_layout.setOnClickListener(new btnClick());
		shaoyishao.setOnClickListener(new btnClick());
		main_title.setOnClickListener(new btnClick());
	}
	private View popup_view;
	/**
	 * Builds the popup only on the first call; later calls only refresh the two check marks from
	 * the stored state. Each call also sets a new dismiss listener, replacing the last one.
	 */
	private PopupWindow getPopupWindow(){
		if(popupWindow==null){
			popup_view=LayoutInflater.from(context).inflate(R.layout.talk_top_popup_item, null, false);
			popupWindow=new PopupWindow(popup_view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// A background drawable lets outside touches dismiss the popup on older platform
			// versions.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setAnimationStyle(R.style.popup_window_style);
			// Measuring with 0 (unspecified) specs gives the content's natural size before it is
			// ever shown, which the positioning needs.
			popup_view.measure(0, 0);
			popupwidth = popup_view.getMeasuredWidth();
			popupHight = popup_view.getMeasuredHeight();
			popupWindow.setOutsideTouchable(true);
			// Focusable, so a tap outside, on the anchor too, only closes the popup.
			popupWindow.setFocusable(true);
			zaixianlayout=(LinearLayout)popup_view.findViewById(R.id.zaixianlayout);
			zaixiangouiv=(ImageView)popup_view.findViewById(R.id.zaixiangouiv);
			lixiangouiv=(ImageView)popup_view.findViewById(R.id.lixiangouiv);
			// State 1 checks the online row; any other value checks the offline row.
			if(ConfigManger.getInstance(context).getInt("state")==1){
				zaixiangouiv.setVisibility(View.VISIBLE);
				lixiangouiv.setVisibility(View.GONE);
			}else{
				zaixiangouiv.setVisibility(View.GONE);
				lixiangouiv.setVisibility(View.VISIBLE);
			}
			lixianlayout=(LinearLayout)popup_view.findViewById(R.id.lixianlayout);
			zaixianlayout.setOnClickListener(this);
			lixianlayout.setOnClickListener(this);
		}else{
			zaixiangouiv=(ImageView)popupWindow.getContentView().findViewById(R.id.zaixiangouiv);
			lixiangouiv=(ImageView)popupWindow.getContentView().findViewById(R.id.lixiangouiv);
			if(ConfigManger.getInstance(context).getInt("state")==1){
				zaixiangouiv.setVisibility(View.VISIBLE);
				lixiangouiv.setVisibility(View.GONE);
			}else{
				zaixiangouiv.setVisibility(View.GONE);
				lixiangouiv.setVisibility(View.VISIBLE);
			}
		}
		
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){

			@Override
			public void onDismiss() {
				// Turning the arrow back to its rest position when the popup closes keeps it in
				// step however the popup is dismissed.
				jiantouiv.clearAnimation();
				startAnimation(jiantouiv,0f,180f);
				isShow = false;
			}
			
		});
		return popupWindow;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK result is forwarded: what 0, with the "resultStr" extra as obj, goes to
		// fragmentMain_people's handler.
		if(resultCode == Activity.RESULT_OK){
			fragmentMain_people.getHandler().sendMessage(Message.obtain(null,0,data.getStringExtra("resultStr")));
		}
	}

	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.zaixianlayout:
			// When already online no request is sent, but the popup is still dismissed below.
			int state=configManager.getInt("state");
			Log.i("---状态",state+"");
			if(state!=1){
				OkHttpClient mOkHttpClient=new OkHttpClient();
				// The form carries the user id, the command, the target state as text, and the
				// company id, all read from ConfigManger.
				RequestBody formBody = new FormBody.Builder()
						.add("id6d", configManager.getString("UserId"))
						.add("cmd", "STE")
						.add("state", "1")
						.add("companyId", configManager.getString("CompanyId"))
						.build();
				// The address is the constant joined with the stored "cloud_host_http_port" value.
				Request request = new Request.Builder()
						.url(Constants.ZHUANGTAIBIANGENG+configManager.getString("cloud_host_http_port"))
						.post(formBody)
						.build();
				// OkHttp runs these callbacks on a background thread, so toasts and view changes
				// go through runOnUiThread, which needs context to be an Activity.
				mOkHttpClient.newCall(request).enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						Log.i("----ss", e.toString());
						((Activity)context).runOnUiThread(new Runnable(){

							@Override
							public void run() {
								Toast.makeText(context, "网络有误请检查网络", Toast.LENGTH_SHORT).show();
							}
							
						});
						
					}
					
					@Override
					public void onResponse(Call call, Response response) throws IOException {
						
						try {
							// A body that is not JSON or lacks "success" throws JSONException,
							// which is only printed: no toast and no state change.
							JSONObject all = new JSONObject(response.body().string());
							String success = all.getString("success");
							Log.i("---zhuangtai", success);
							// Any reply other than "OK" leaves the stored state and the views as
							// they were, without telling the user.
							if(success.equals("OK")){
								ConfigManger.getInstance(context).setInt("state", 1);
								((Activity)context).runOnUiThread(new Runnable(){
									@Override
									public void run() {
										Toast.makeText(context, "状态切换成功", Toast.LENGTH_SHORT).show();
										circleiv.setImageResource(R.drawable.green_circle_shape);
										statetv.setText("在线");
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
			// The popup closes at once, without waiting for the server's reply.
			getPopupWindow().dismiss();
			break;
		case R.id.lixianlayout:			
			int state1=configManager.getInt("state");
			if(state1!=0){
			OkHttpClient mOkHttpClient1=new OkHttpClient();
			RequestBody formBody1 = new FormBody.Builder()
					.add("id6d",configManager.getString("UserId"))
					.add("cmd", "STE")
					.add("state", "0")
					.add("companyId",configManager.getString("CompanyId"))
					.build();
			Request request1 = new Request.Builder()
					.url(Constants.ZHUANGTAIBIANGENG+configManager.getString("cloud_host_http_port"))
					.post(formBody1)
					.build();
			mOkHttpClient1.newCall(request1).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					((Activity)context).runOnUiThread(new Runnable(){
						@Override
						public void run() {
							Toast.makeText(context, "网络有误请检查网络", Toast.LENGTH_SHORT).show();
						}
						
					});
				}
				
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					try {
						JSONObject all = new JSONObject(response.body().string());
						String success = all.getString("success");
						if(success.equals("OK")){
							Log.i("---zhuangtai", success);
							// The stored state is checked again before writing 0, so if it is
							// already 0 there is no toast and no repaint.
							if(ConfigManger.getInstance(context).getInt("state")!=0){
							ConfigManger.getInstance(context).setInt("state", 0);
							((Activity)context).runOnUiThread(new Runnable(){
								@Override
								public void run() {
									Toast.makeText(context, "状态切换成功", Toast.LENGTH_SHORT).show();
									circleiv.setImageResource(R.drawable.red_circle_shape);
									statetv.setText("离线");
								}
							});	
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			}
			getPopupWindow().dismiss();
			break;
		default:
			break;
		}
	}
	/**
	 * On an "OK" reply it rewrites the current state, so 1 stays 1 and any other value becomes 0,
	 * then repaints the dot and label to match; failures are ignored.
	 */
	class MyCallbackListener implements Http53PostClient.CallBackListener{
		@Override
		public void onSuccess(int code, String result) {
			try {
				JSONObject all = new JSONObject(result);
				String success=all.getString("success");
				if(success.equals("OK")){
					if(ConfigManger.getInstance(context).getInt("state")==1){
						ConfigManger.getInstance(context).setInt("state", 1);
						circleiv.setImageResource(R.drawable.green_circle_shape);
						statetv.setText("在线");
					}else{
						ConfigManger.getInstance(context).setInt("state", 0);
						circleiv.setImageResource(R.drawable.red_circle_shape);
						statetv.setText("离线");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFailure(int code, String result) {
		}
		
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// 100 and 101 both swap the label between its two texts; they differ only when the label
		// holds some other text, where 100 sets the select-all text and 101 the cancel text.
		switch (msg.what) {
		case 100:
			if("全选".equals(vistor_pick.getText().toString())){
				vistor_pick.setText("取消");
			}else{
				vistor_pick.setText("全选");
			}
			break;
		case 101:
			if("取消".equals(vistor_pick.getText().toString())){
				vistor_pick.setText("全选");
			}else{
				vistor_pick.setText("取消");
			}
			break;
		default:
			break;
		}
		// Returning false lets the Handler's own handleMessage run afterwards.
		return false;
	}
	class btnClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_vistor:
				// The visitors fragment's handler receives empty message 1.
				fragmentMain_vistors.getHandler().sendEmptyMessage(1);
				break;
			case R.id.talk_pick_layout:
				// A tap toggles the popup: closed turns the arrow to open and shows it, open
				// dismisses it, and the dismiss listener turns the arrow back.
				if(!getPopupWindow().isShowing()){
					jiantouiv.clearAnimation();
					startAnimation(jiantouiv,180f,0f);
					talk_set.getLocationOnScreen(location);
					// Gravity 0 places the popup by absolute screen position: its right edge lines
					// up with talk_set's right edge, just below it. For example, talk_set at
					// x=500, width 200, with a popup width of 300, gives x=400.
					getPopupWindow().showAtLocation(talk_set,0,location[0]+talk_set.getWidth()-popupwidth,location[1]+talk_set.getHeight());
					isShow = true;
				}else{
					getPopupWindow().dismiss();
					isShow = false;
				}
				break;
			case R.id.shaoyishao:
				// Main53kf's handler receives empty message 500.
				Main53kf.getHandle().sendEmptyMessage(500);
				break;
			case R.id.main_title:
				// the visitors' title opens their list in tabs, by time and by page count
				if("dongtai".equals(tabId)){
					context.startActivity(new Intent(context, WebVistorsActivity.class));
				}
				break;
			default:
				break;
			}
			
		}
		
	}
	 
	/**
	 * 设置箭头的动画
	 */
	public void startAnimation(View v, float fromDegrees,float toDegrees) {
		// Rotates about the view's own centre (0.5, 0.5 of its size).
		RotateAnimation rotateAnimation = new RotateAnimation(fromDegrees, toDegrees,  
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		// 50 ms, with fillAfter keeping the end angle, so the arrow stays where the turn ends.
		rotateAnimation.setDuration(50);
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		v.setAnimation(rotateAnimation);
		rotateAnimation.start();
	}
}
