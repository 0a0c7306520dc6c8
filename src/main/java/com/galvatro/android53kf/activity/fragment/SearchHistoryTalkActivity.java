/*
 * Shows the messages from one guest that contain a search keyword, read from the local Message
 * table joined with User, and keeps the title's unread count current. onCreate reads the intent
 * extras, runs the query and then binds the list, so getdata must run before initView. Tapping a
 * row marks that guest's messages read, sends any pending ids stored under the guest, and opens
 * ChatFriend at the tapped message. The unread count is reloaded in the background whenever the
 * chat handler reports command 105044.
 */
package com.galvatro.android53kf.activity.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.Entities.SearchHistoryEntity;
import com.galvatro.android53kf.SqlliteDB.Entities.TalkFriendEntity;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.Tcp53Response.Tcp53SQSTResponse;
import com.galvatro.android53kf.Tcp53Service.MessageManager;
import com.galvatro.android53kf.Tcp53Service.Tcp53MinaIoChatDisposeHandler;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.activity.chat.ChatFriend;
import com.galvatro.android53kf.activity.main.Main53kf;
import com.galvatro.android53kf.adapter.SearchRecordAdapter;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Notification53Manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class SearchHistoryTalkActivity extends MainFragmentActivity{
	private static final String TAG = "SHistoryTalkActivity";
	private String target;
	private String name;
	private String guestid;
	private int count;
	private TextView textView;
	private ListView historyListView;
	private SearchRecordAdapter searchRecordAdapter;
	private List<TalkFriendEntity> talkList;
	/**
	 * Shared by every instance and keyed by guest user id; a guest with an entry opens ChatFriend
	 * with isLeave 2 instead of 0.
	 */
	public static Map<String, Tcp53SQSTResponse> leaveMap= new HashMap<String, Tcp53SQSTResponse>();
	private SqlDbMethod dbMethod;
	private Tcp53MinaIoChatDisposeHandler tcp53MinaIoChatDisposeHandler ;
	private int unReadNum = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_history_talk);
		dbMethod=SqlDbMethod.getInstance(this);
		tcp53MinaIoChatDisposeHandler =  Tcp53MinaIoChatDisposeHandler.getInstance(SearchHistoryTalkActivity.this);
		// The callback lets chat events from the shared handler refresh this screen's unread
		// counter.
		tcp53MinaIoChatDisposeHandler.setTcpChatLinstener(new TcpChatCallback());
		getdata();
		initView();
	}
	@Override
	protected void onStart() {
		super.onStart();
		fragmentTitle.setText(name);
		// Starts from the main activity's running total; UiUpdataNumTotal later replaces it with a
		// fresh database count.
		unReadNum = Main53kf.getMain53Activity().getUnreadNum();
		fragmentTitle.setFragmenttitle_left_tv("("+unReadNum +")");
	}
	private void getdata() {
		target=getIntent().getStringExtra("target");
		name=getIntent().getStringExtra("name");
		count=getIntent().getIntExtra("count", 0);
		// guestid must be set before getHistoryList, whose query filters on it.
		guestid=getIntent().getStringExtra("userid");
		talkList=getHistoryList(target);
	}
	private void initView() {
		textView=(TextView)findViewById(R.id.talk_history_title);
		// The shown count comes from the intent extra (default 0), not from the size of talkList.
		String text = "共有"+count+"条与”" +name+ "“的聊天记录";
		textView.setText(text);
		historyListView=(ListView)findViewById(R.id.single_talk_history_list);
		searchRecordAdapter=new SearchRecordAdapter(SearchHistoryTalkActivity.this, talkList,target);
		historyListView.setAdapter(searchRecordAdapter);
		historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// position indexes talkList directly, because the adapter was built on the
					// same list.
					StartChatFriendActivity(talkList.get(position));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	private List<TalkFriendEntity> getHistoryList(String key) {
		// Assigns the field as well as returning it, so talkList always points at the latest
		// result.
		talkList=new ArrayList<TalkFriendEntity>();
		String userid = ConfigManger.getInstance(SearchHistoryTalkActivity.this).getString("UserId");
		List<SearchHistoryEntity> rows;
		// The keyword is wrapped in % for a substring LIKE match. Only non-deleted, non-leave
		// type-1 messages sent by this guest to the logged-in user are returned.
		rows = dbMethod.SelectSQL("select aa._id,aa.sid,aa.msg,aa.time,aa.isleave,bb.nickname,bb.headimg, bb.companyid from Message as aa left join User as bb on aa.sid = bb.userid where aa.msg like ? and aa.sid = ? and aa.did = ? and aa.isdelete = 0 and aa.type = 1 and aa.isleave=0 ", new String[]{"%"+key+"%",guestid,userid}, new SearchHistoryEntity());
		for (int i = 0; rows != null && i < rows.size(); i++) {
			TalkFriendEntity taFriendEntity = new TalkFriendEntity();
			taFriendEntity.setCompanyid(rows.get(i).getCompanyid());
			taFriendEntity.setHeadimg(rows.get(i).getHeadimg());
			taFriendEntity.setMsg(rows.get(i).getMsg());
			// Rows are turned into list entries with fixed flags: not a leave message, not
			// started, none unread, type "1".
			taFriendEntity.setIsleave(0);
			taFriendEntity.setIsStartFriend(0);
			taFriendEntity.setNickname(rows.get(i).getNickname());
			taFriendEntity.setNotread(0);
			taFriendEntity.setUserid(rows.get(i).getSid());
			taFriendEntity.set_id(rows.get(i).get_id());
			taFriendEntity.setType("1");
			taFriendEntity.setTime(rows.get(i).getTime());
			talkList.add(taFriendEntity);
		}
		return talkList;
	}
	private void StartChatFriendActivity(TalkFriendEntity talkFriendEntity) throws JSONException {
		setUserMessageAllRead(talkFriendEntity.getUserid(), ConfigManger.getInstance(SearchHistoryTalkActivity.this).getString("UserId"));//设置数据库所有信息已读
		if (Main53kf.getMain53Activity() != null)
		{
			Main53kf.getMain53Activity().UiUpdataNumTotal();
		}
		String guest_id = talkFriendEntity.getUserid();
		// Strips the brackets and the spaces after commas from the stored list text, so "[12, 34]"
		// becomes "12,34" before it is sent.
		String tdstring = ConfigManger.getInstance(SearchHistoryTalkActivity.this).getString(guest_id).replace("[", "").replace("]", "").replace(", ", ",");
		if(!TextUtils.isEmpty(tdstring)){
			MessageManager.sendJsonMessage(MessageManager.getCLMbody(SearchHistoryTalkActivity.this, tdstring));
		}
		// The stored ids are cleared only after a non-empty value was sent, so they go out once.
		if(!tdstring.isEmpty()){
			ConfigManger.getInstance(SearchHistoryTalkActivity.this).setString(guest_id, "");
		}
		Intent intent = new Intent(SearchHistoryTalkActivity.this,ChatFriend.class);
		intent.putExtra("Search", "1");
		// Passes the message's row id so ChatFriend can locate the matched message.
		intent.putExtra("Search_Msg", talkFriendEntity.get_id());
		intent.putExtra("userid",talkFriendEntity.getUserid());
		intent.putExtra("nickname",talkFriendEntity.getNickname());
		intent.putExtra("companyid",talkFriendEntity.getCompanyid());
		Tcp53SQSTResponse lTcp53SQSTResponse = leaveMap.get(talkFriendEntity.getUserid());
		if(lTcp53SQSTResponse!=null)
		{
			intent.putExtra("isLeave", 2);
		}
		else
		{
			intent.putExtra("isLeave", 0);
		}
		startActivity(intent);
	}
	/**
	 * 把所有此对象的信息都设置为已读
	 * @param sid
	 * @param did
	 */
	private void setUserMessageAllRead(String sid, String did) {
		//通知栏取消对用的id通知
		Notification53Manager.getInstance(SearchHistoryTalkActivity.this).cancel(Long.valueOf(sid).intValue());
		// Only rows still marked '0' are changed, so calling this again leaves rows already read
		// unchanged.
		dbMethod.execSQL("update Message set isread = '1' where sid=? and did = ? and isread ='0'", new String[]{sid,did});
	}
	class TcpChatCallback implements Tcp53MinaIoChatDisposeHandler.CallBackTcpChatLinstener{
		@SuppressLint("NewApi")
		@Override
		public void CallBackChat(int Handler_CMD, Object message) {
			// Only command 105044 is handled; every other command is ignored.
			switch (Handler_CMD) {
			case 105044:
			try {
				// Failures are logged and not rethrown, so a bad refresh cannot break the chat
				// handler's dispatch.
				UiUpdataNumTotal();
			} catch (Exception e) {
				Log.e(TAG, "TcpChatCallback "+e.toString());
			}
			break;
			}
		}
	}
	public void UiUpdataNumTotal() {
		 // Counts in the background, then updates the title in onPostExecute on the UI thread.
		 new AsyncTask<String, Integer, Integer>() {
			@Override
			protected Integer doInBackground(String... params) {
				// params[0] is the logged-in user id passed to execute below.
				return SqlDbMethod.getInstance(SearchHistoryTalkActivity.this).selectNotReadMessageNumTotal(params[0]);
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				unReadNum = result;
				fragmentTitle.setFragmenttitle_left_tv("("+unReadNum +")");
			}
		}.execute(ConfigManger.getInstance(SearchHistoryTalkActivity.this).getString("UserId"));
	}
}
