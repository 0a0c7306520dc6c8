/*
 * Lists the site's live visitors in two tabs and keeps the lists current from the visitor TCP
 * channel. On its first resume it builds the tabs, records the channel handler already in place,
 * shows a loading dialog and sends an ACL request. Each resume also creates a new dispose handler
 * whose callback takes ACL (full list), ACC (one visitor) and LEV (a visitor leaving) replies.
 * Replies are parsed into VistorsEntity objects and sent as messages to both the time and the
 * count fragments, while the visitor count is kept in vistorsLen and shown in the title. onDestroy
 * gives the channel back and reports the count.
 */
package com.kf.visitors.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.kf.visitors.entity.VistorsEntity;
import com.kf.visitors.service.ConnVistorsService;
import com.kf.visitors.service.Tcp53AccMinaIoDisposeHandler;
import com.kf.visitors.service.Tcp53MinaIoAccHandlerAdapter;
import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.Entities.User;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.Tcp53Service.MessageManager;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.activity.fragment.fragmentMain_vistors;
import com.galvatro.android53kf.activity.fragment.fragmentTitle;
import com.galvatro.android53kf.activity.main.Main53kf;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Constants;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.utils.ShowLoad;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
/**
 * 网站访客主页面
 */
public class WebVistorsActivity extends MainFragmentActivity implements Handler.Callback{
	//TABHOST
	private TabHost tabHost;
	private TabWidget tabs;
	//Tab 标签点击记录
	private String tabTag=Constants.vistors_tabTag[0];
	
	private ConfigManger configManger;
	private SqlDbMethod dbMethod;
	private Tcp53AccMinaIoDisposeHandler tcp53AccMinaIoDisposeHandler;
	private Tcp53AccMinaIoDisposeHandler previousAccHandler;
	/**
	 * Last visitor count, kept in step with the title by setFragmentTitle and passed to Main53kf
	 * in onDestroy.
	 */
	private int vistorsLen=0;
	private Dialog loadDialog;
	/**
	 * True until the end of the first onResume, so tab setup, saving the previous handler and the
	 * loading dialog happen only once.
	 */
	private boolean isLoad=true;
	
	/**
	 * Static so other screens can post to it. onCreate replaces it with one that calls this
	 * activity's handleMessage; before that, getHandler returns a plain Handler whose messages
	 * nothing handles.
	 */
	private static Handler handler;
	public static Handler getHandler(){
		if(handler==null){
			handler=new Handler();
		}
		return handler;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_vistors_layout);
		handler=new Handler(this);
		
		configManger=ConfigManger.getInstance(this);
		dbMethod=SqlDbMethod.getInstance(this);
	}
	
	private void initTab(){
		// Guarded so the tabs are added only once.
		if(tabHost==null){
			tabHost=(TabHost) findViewById(android.R.id.tabhost);
			tabs=(TabWidget) findViewById(android.R.id.tabs);
			tabHost.setup();
			tabHost.getTabWidget().setDividerDrawable(null); //去除分割线
			String[] icontext=getResources().getStringArray(R.array.vistors_type_arrary);
			// Tab i takes its label from the string array and its tag and content id from the
			// Constants arrays at the same index, so those arrays need at least as many entries as
			// there are labels.
			for(int i=0;i<icontext.length;i++){
				View view=LayoutInflater.from(this).inflate(R.layout.tabitem_vistors_title, null);
				TextView icon_titile_txtv=(TextView) view.findViewById(R.id.vistors_icon_titile_txtv);
				
				ImageView sortImage=(ImageView) view.findViewById(R.id.vistors_icon_sort_imgv);
				icon_titile_txtv.setText(icontext[i]);
				
				tabHost.addTab(tabHost.newTabSpec(Constants.vistors_tabTag[i])
						.setIndicator(view)
						.setContent(Constants.vistors_tablayout[i]));
				// The indicator view is the tab's child in the TabWidget once added. This listener
				// replaces the tab's default click, so tabClick must switch tabs itself.
				view.setOnClickListener(new tabClick(sortImage,i));
			}
			tabHost.setOnTabChangedListener(new tabChanged());
		}
	}
	/**
	 * 设置排序图标，tablee排序
	 * @param v
	 * @param sortType
	 */
	public void setSortImage(ImageView v,int sortType){
		if(sortType==1){
			v.setImageResource(R.drawable.user_list_down);
		}else{
			v.setImageResource(R.drawable.user_list_up);
		}
	}
	/**
	 * tabHost点击事件
	 */
	class tabClick implements View.OnClickListener{
		int index; //当前点击的标签
		/**
		 * Each tab has its own instance, so each keeps its own sort state.
		 */
		int sortType=0; //当前排序状态
		ImageView view;
		public tabClick(ImageView view,int index) {
			this.index=index;
			this.view=view;
		}
		@Override
		public void onClick(View v) {
			//主要判断当前的排序方式
			//如果当前点击的是同一个tab，那么改变排序方式，反之则不然
			if(Constants.vistors_tabTag[index].equals(tabTag)){
				Message msg = new Message();
				if("accesstime".equals(Constants.vistors_tabTag[index])){
					msg.what = 0;
					msg.obj = sortType;
					WebVistorsFargmentTime.getHandler().sendMessage(msg);
				}else if("accessdepth".equals(Constants.vistors_tabTag[index])){
					msg.what = 0;
					msg.obj = sortType;
					WebVistorsFargmentCount.getHandler().sendMessage(msg);
				}
				setSortImage(view, sortType);
				//如果正序，则改为倒序，反之亦然
				if(sortType==0){
					sortType=1;
				}else{
					sortType=0;
				}
			}
			tabHost.setCurrentTab(index);
		}
	}
	
	/**
	 * 标签切换监听类，记录当前标签
	 */
	class tabChanged implements TabHost.OnTabChangeListener{

		@Override
		public void onTabChanged(String tabId) {
			tabTag=tabId;
		}
	}
	

	
	@Override
	protected void onResume() {
		if(isLoad){
			initTab();
			// Saved only on the first resume, so onDestroy restores the handler that was in place
			// before this screen opened.
			previousAccHandler = Tcp53MinaIoAccHandlerAdapter.getInstance(this).getHandler();
		}
		//同时需要维系网络请求
		// 维护tcplinstener
		tcp53AccMinaIoDisposeHandler=new Tcp53AccMinaIoDisposeHandler(this);
		tcp53AccMinaIoDisposeHandler.setCallBackTcpLinstener(new TcpMinaIoCallBack());
		
		// Every resume asks for the full list again; only the first also shows the dialog and
		// starts the timeout.
		getTcpACL(isLoad);
		// Shows the last known count until the ACL reply arrives.
		setFragmentTitle(vistorsLen);
		super.onResume();
		isLoad=false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the visitor channel goes back to the screen that had it (the visitors' tab)
		Tcp53MinaIoAccHandlerAdapter.getInstance(this).setHandler(previousAccHandler);
		// This runs only while the visitor service handler exists. It sends the ILGS message and
		// passes the last visitor count to Main53kf. The visitors' tab then asks for its list,
		// which starts the stopped service again.
		if(ConnVistorsService.getHandler()!=null){
			MessageManager.sendMessageToVistors(this,
					MessageManager.getVistorsMessage(this,
							MessageManager.getILGSbody(this, configManger.getString("CompanyId"))));
			Main53kf.vistorNum=vistorsLen;
			Main53kf.getHandle().sendMessage(Message.obtain(null, 0,vistorsLen));
			ConnVistorsService.getHandler().sendEmptyMessage(ConnVistorsService.Service_handler_Stop_service);
			fragmentMain_vistors.getHandler().sendEmptyMessage(0);
		}
	}
	
	class TcpMinaIoCallBack implements Tcp53AccMinaIoDisposeHandler.CallBackTcpLinstener{
		@Override
		public void handleCallBack(int what,Object message) {
			switch (what) {
				case Tcp53AccMinaIoDisposeHandler.Handler_ACL:
					changeVistorsData(message.toString());
					// Dismissing here, after the list is handled, means the 8-second timeout in
					// getTcpACL finds no dialog showing and shows no failure toast.
					if(loadDialog!=null && loadDialog.isShowing()){
						loadDialog.dismiss();
					}
					break;
				case Tcp53AccMinaIoDisposeHandler.Handler_ACC:
					changeACCData(message.toString());
					break;
				case Tcp53AccMinaIoDisposeHandler.Handler_LEV:
					changeLEVData(message.toString());
					break;
			}
		}
	
	}
	/**
	 * 获取tcp所有访客列表
	 */
	private void getTcpACL(boolean isLoad) {
			if (isLoad) {
				loadDialog = ShowLoad.createLoadingDialog(this,
						"数据加载中，请稍后...", true);
				loadDialog.show();
				// After 8000 ms, if the dialog still shows because no ACL reply came, this handler
				// closes it and shows the failure toast.
				new Handler(){
					@Override
					public void handleMessage(
							android.os.Message msg) {
						super.handleMessage(msg);
						if(loadDialog!=null &&loadDialog.isShowing()){
							loadDialog.dismiss();
							Filestool.ShowToast(WebVistorsActivity.this, "获取访客列表失败，请重新进入获取");
							return;
						}
					}
				}.sendEmptyMessageDelayed(0, 8000);
			}
			MessageManager
					.sendMessageToVistors(
							this,
							MessageManager.getVistorsMessage(this,
									MessageManager.getACLbody(this)));
	}

	/**
	 * 解析数据
	 * @param body
	 */
	private void changeVistorsData(String body){
		JSONObject obj;
			try {
				obj = new JSONObject(body);
				JSONArray arr=obj.getJSONArray("rowdatas");
				// The count is the raw array length, taken before the entries are converted, so
				// rows that fail conversion are still counted.
				vistorsLen=arr.length();
				setFragmentTitle(vistorsLen);
				changeVistorsEntity(arr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	/**
	 * 设置窗体标题
	 * @param visNum
	 */
	private void setFragmentTitle(int visNum){
		// Keeps vistorsLen in step with the title, so counts set through handleMessage also reach
		// Main53kf in onDestroy.
		vistorsLen=visNum;
		fragmentTitle.setText("网站访客" + "(" + visNum + ")");
	}
	
	/**
	 * 私聊会话修改结束时间
	 * @param body
	 */
	private void changeLEVData(String  body){
		try {
			JSONObject obj=new JSONObject(body);
			String khid=obj.getString("khid");
			// Message what 3 carries only the leaving visitor's khid, and both fragments get the
			// same message.
			WebVistorsFargmentTime.getHandler().sendMessage(Message.obtain(WebVistorsFargmentTime.getHandler(),3,khid));
			WebVistorsFargmentCount.getHandler().sendMessage(Message.obtain(WebVistorsFargmentCount.getHandler(),3,khid));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 解析JSONArray 为VistorsEntity集合并发送到子页面中去
	 * @param arr
	 */
	private void changeVistorsEntity(JSONArray arr) {
		List<VistorsEntity> list = new ArrayList<VistorsEntity>();
		for (int i = 0; i < arr.length(); i++) {
			try {
				JSONObject object = arr.getJSONObject(i);
				VistorsEntity entity = changeJsonToVistorsEntity(object);
				// Entries whose conversion returned null are left out; a JSONException on one
				// entry skips only that entry.
				if(entity!=null){
					list.add(entity);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Message what 1 carries the whole list, and both fragments receive the same list object.
		WebVistorsFargmentTime.getHandler().sendMessage(Message.obtain(WebVistorsFargmentTime.getHandler(),1,list));
		WebVistorsFargmentCount.getHandler().sendMessage(Message.obtain(WebVistorsFargmentCount.getHandler(),1,list));
	}
	
	/**
	 * 处理单个访客数据并发送到子页面中去
	 * @param body
	 */
	private void changeACCData(String body) {
		JSONObject obj;
		try {
			obj = new JSONObject(body);
			VistorsEntity entity = changeJsonToVistorsEntity(obj);

			// Message what 2 carries the single converted visitor.
			WebVistorsFargmentTime.getHandler().sendMessage(Message.obtain(WebVistorsFargmentTime.getHandler(),2,entity));
			WebVistorsFargmentCount.getHandler().sendMessage(Message.obtain(WebVistorsFargmentCount.getHandler(),2,entity));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 处理JSONObject 装换为VistorsEntity
	 * @param obj
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	private VistorsEntity changeJsonToVistorsEntity(JSONObject obj){
		// A key missing before the entity is created makes this return null; a key missing among
		// the setters returns the entity filled up to that point.
		VistorsEntity entity=null;
		try {
			String firstTime=obj.getString("time");
			try {
				int len=firstTime.length();
				// A 10-character value is taken as seconds and multiplied by 1000, so 1000000000
				// becomes 1000000000000 ms; other lengths are used as milliseconds. If the value
				// is not a number, the raw string is kept as the load time.
				long baseTime=Long.valueOf(firstTime);
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// 10位时间戳为秒，转换为毫秒
				if(len==10){
					baseTime=Long.valueOf(firstTime)*1000;
				}
				firstTime=sdf.format(Long.valueOf(baseTime));
			} catch (Exception e) {
			}
			
			// A saved User row with this khid overrides the server's name with its local nickname.
			List<User> list= dbMethod.SelectSQL("select * from User u where u.userid =? ", new String[]{obj.getString("khid")}, new User());
			String nickname="";
			//如果访客名称空 那么获取khid 替代
			if((obj.getString("khname")+ "").length()>0){
				nickname=obj.getString("khname");
			}else{
				nickname=obj.getString("khid");
			}
			if(list!=null&&list.size()>0){
				nickname=list.get(0).getNickname();
			}
			String from="";
			if((obj.getString("from")+ "").length()>0){
				from=obj.getString("from");
			}else{
				from="http://www.vendor.example";
			}
			String searchType="";
			if((obj.getString("from")+ "").length()>0){
				// The engine name is used only if its length is 1 to 11 characters; any other
				// result, or an empty source, counts as direct access.
				if(Filestool.getSearchEngine(obj.getString("from")).length()<=11 && Filestool.getSearchEngine(obj.getString("from")).length()!=0){
					searchType=Filestool.getSearchEngine(obj.getString("from"));
				}else{
					searchType="直接访问";
				}
			}else{
				searchType="直接访问";
			}
			String keyWord="";
			if((obj.getString("keyword")+ "").length()>0){
				keyWord=obj.getString("keyword");
			}else{
				keyWord="-";
			}
			int tracesize;
			if((obj.getString("tracesize")+ "").length()>0){
				// An empty tracesize counts as one page viewed.
				tracesize=Integer.parseInt(obj.getString("tracesize"));
			}else{
				tracesize=1;
			}
			entity=new VistorsEntity();
			entity.setAddress(obj.getString("area"));
			entity.setCurrentPage(obj.getString("last_url"));
			entity.setFormUrl(from);
			entity.setKeyWord(keyWord);
			entity.setLoadTime(firstTime);
			entity.setSearchType(searchType);
			entity.setPageCount(tracesize);
			entity.setKhid(obj.getString("khid"));
			entity.setVistorsName(nickname);
			entity.setIp(obj.getString("ip"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return entity;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0://父窗体修改
			// Codes 0 and 1 both set the title from the count in msg.obj. Returning false lets the
			// Handler also run its own handleMessage.
			setFragmentTitle(Integer.parseInt(msg.obj.toString()));
			break;
		case 1:
			setFragmentTitle(Integer.parseInt(msg.obj.toString()));
			break;
		default:
			break;
		}
		return false;
	}
	
}
