/*
 * Backs a chat list: each ChatMsgEntity in coll becomes a row view that is built once and cached
 * in viewMap by its _id. Building a row picks the leave-message, right (own) or left layout and
 * fills the head image, time, status and content. It also starts work: own entities with issend 0
 * are stored in the Message table and sent through MessageManager. Own pictures or voice with
 * issend 2 are uploaded on a thread whose result comes back through handler and is then sent. Each
 * send registers a 40-second failure timer under its markid; menu listeners copy, resend and
 * delete, then clear viewMap so rows are rebuilt.
 */
package com.galvatro.android53kf.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.Entities.ChatMsgEntity;
import com.galvatro.android53kf.SqlliteDB.Entities.User;
import com.galvatro.android53kf.SqlliteDB.SqlDbMessage;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.Tcp53Service.MessageManager;
import com.galvatro.android53kf.activity.chat.ChatFriend;
import com.galvatro.android53kf.activity.chat.ChatFriendShowPic;
import com.galvatro.android53kf.activity.chat.WebViewActivity;
import com.galvatro.android53kf.utils.Clipboard53Manager;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Constants;
import com.galvatro.android53kf.utils.DownResHelper;
import com.galvatro.android53kf.utils.ExpressionUtil;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.utils.MediaStoreMusic;
import com.galvatro.android53kf.utils.MyMediaPlayer;
import com.galvatro.android53kf.utils.ResGetHelper;
import com.galvatro.android53kf.utils.ResGetHelper.ResGetHelperListening;
import com.galvatro.android53kf.utils.TimerHelper;
import com.galvatro.android53kf.utils.Upload;
import com.galvatro.android53kf.widget.AlertDialogBychuanshao;
import com.galvatro.android53kf.widget.AlertDialogItemMessage;
import com.galvatro.android53kf.widget.DialogCrmNo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are not recycled through convertView. A row view is kept per entity _id, so each entity's
 * row work (sending, uploading, marking read) runs when the row is first built and runs again only
 * after viewMap is cleared.
 */
public class ChatMsgAdapter extends BaseAdapter {
	private static final String TAG = "ChatMsgAdapter";
	
	public LinearLayout visitor_info;
	/**
	 * Assigned on a background download thread in showMsgByType with the picture decoded from the
	 * saved file.
	 */
	public Bitmap bitmap;
	private List<User> listuser;
	List<AlertDialogItemMessage> alertDialogItemMessagelist = new ArrayList<AlertDialogItemMessage>();
	/**
	 * The numbers are the type codes switched on in onAlertDialogItemListener: 2 copies, 6
	 * resends, 1 deletes one message and 3 deletes the whole conversation.
	 */
	AlertDialogItemMessage copyMsg = new AlertDialogItemMessage("复制本条信息",2);
	AlertDialogItemMessage reSendMsg = new AlertDialogItemMessage("重新发送",6);
	AlertDialogItemMessage DeleteMsg = new AlertDialogItemMessage("删除本条信息",1);
	AlertDialogItemMessage DeleteAllMsg = new AlertDialogItemMessage("删除所有对话",3);
	
	
	public static final String pathpic;
	private static final String pathvocie;
	
	List<String> items = new ArrayList<String>();
	static {
		// Both directories are fixed once when the class loads, using the SD path Filestool
		// reports at that moment.
		pathpic = Filestool.getSDPath()+File.separator+Constants.path_pic;
		pathvocie = Filestool.getSDPath()+File.separator+Constants.path_vocie;
	}
	public Handler handler;
	private String response;
	/**
	 * Keyed by ChatMsgEntity _id. Entities that share an _id share one row view, and the delete
	 * and resend paths clear the whole map before notifyDataSetChanged so every row is rebuilt
	 * from coll.
	 */
	private Map<Integer, View> viewMap = new HashMap<Integer, View>();
	/**
	 * Rows waiting for a send result, keyed by markid. Filled by sendPendingMessage and exposed
	 * through getViewTempMap.
	 */
	private Map<String, ViewHolder> viewTempMap = new HashMap<String, ViewHolder>();
	/**
	 * One Timer per sent message, keyed by the same markid as viewTempMap, created in
	 * startSendTimeout and handed out by getTimerHashMap.
	 */
	private HashMap<String, Timer> timerHashMap = new HashMap<String, Timer>();
	private LayoutInflater mInflater;
	/**
	 * The caller's list, used directly: delete, delete-all and resend change it in place, so the
	 * caller sees those edits.
	 */
	private List<ChatMsgEntity> coll;
	private ChatFriend context;
	
	private Bitmap bitmap_myhead,bitmap_userhead;
	private String myid;
	
	private String myheadimg;
	private String userheadimg;
	private String userName;
	private ConfigManger configManger;
	/**
	 * Message text size read from the Setting_FontSize setting and applied to text and
	 * leave-message bodies.
	 */
	private float fsize;
	private Resources resources;
	/**
	 * Shared measuring Paint. setChatDialogWidthText sets its text size from the view it measures,
	 * so showLeaveMsg measures with whatever size was set last.
	 */
	private Paint paint = new Paint();
	private int isLeave = 0;
	/**
	 * Reused buffer for getLocationOnScreen when placing the CRM popup.
	 */
	private int[] location = new int[2];
	/**
	 * Scratch fields: the handler overwrites them from every upload message before using them, and
	 * upFilePic and upFileAmr reset them to fresh objects.
	 */
	private ChatMsgEntity entityClone;
	private ViewHolder viewClone;
	private PopupWindow popupWindow;
	private PopupWindow crmPupopWindow;
	private DialogCrmNo dialogCrmNo;
	/**
	 * Measured once when the CRM popup is first created and used to centre it above the
	 * long-pressed bubble.
	 */
	private int crmPupopWindowWidth;
	private int crmPupopWindowHeight;
	private ChatMsgEntity longPressedEntity;
	private AlertDialogBychuanshao dialogBychuanshao;
	/**
	 * Row position copied from the upload message's arg1 and passed on to sendPendingMessage.
	 */
	private int pos;
	/**
	 * Session id from the constructor. It forms the config keys "msg", "start_time", "end_time",
	 * "guest_ip" and "search" followed by this id.
	 */
	String guestId;
	/**
	 * 聊天界面，头像 根据situationcode 而加载的图标
	 * @param view
	 * @param situationcode 头像图标
	 */
	@SuppressLint("NewApi")
	private void setHeadImage(View view,String situationcode){
		// Case-insensitive match of the search-source code to an icon. For example "baidu" gives
		// icon_baidu and "Soso" reuses the Sogou icon. A null or unknown code matches nothing and
		// falls through to kf_head_icon.
		int resId;
		if ("Google".equalsIgnoreCase(situationcode)) {
			resId = R.drawable.icon_google;
		} else if ("Yahoo".equalsIgnoreCase(situationcode)) {
			resId = R.drawable.icon_yahoo;
		} else if ("Sina".equalsIgnoreCase(situationcode)) {
			resId = R.drawable.icon_sina;
		} else if ("Sogou".equalsIgnoreCase(situationcode)) {
			resId = R.drawable.icon_sogou;
		} else if ("163".equalsIgnoreCase(situationcode)) {
			resId = R.drawable.icon_163;
		} else if ("Lycos".equalsIgnoreCase(situationcode)) {
			resId = R.drawable.kf_head_icon;
		} else if ("Aol".equalsIgnoreCase(situationcode)) {
			resId = R.drawable.kf_head_icon;
		} else if ("3721".equalsIgnoreCase(situationcode)) {
			resId = R.drawable.kf_head_icon;
		} else if ("Search".equalsIgnoreCase(situationcode)) {
			resId = R.drawable.kf_head_icon;
		} else if ("Soso".equalsIgnoreCase(situationcode)) {
			resId = R.drawable.icon_sogou;
		} else if ("Zhongsou".equalsIgnoreCase(situationcode)) {
			resId = R.drawable.kf_head_icon;
		} else if ("Alexa".equalsIgnoreCase(situationcode)) {
			resId = R.drawable.kf_head_icon;
		} else if ("Bing".equalsIgnoreCase(situationcode)) {
			resId = R.drawable.icon_bing;
		} else if ("Yisou".equalsIgnoreCase(situationcode)) {
			resId = R.drawable.kf_head_icon;
		} else if ("Baidu".equalsIgnoreCase(situationcode)) {
			resId = R.drawable.icon_baidu;
		} else if ("MSN".equalsIgnoreCase(situationcode)) {
			resId = R.drawable.kf_head_icon;
		} else if ("Tom".equalsIgnoreCase(situationcode)) {
			resId = R.drawable.kf_head_icon;
		} else if ("360".equalsIgnoreCase(situationcode)) {
			resId = R.drawable.icon_360;
		} else {
			resId = R.drawable.kf_head_icon;
		}
		// The view must be an ImageView. Glide loads the drawable resource centre-cropped.
		Glide.with(context).load(resId).centerCrop().into((ImageView) view);
	}
	
	/**
	 * Holds the widgets of one row. Only the fields that the chosen layout looks up are set; for
	 * example item_chat_msg_failed exists only on right-hand rows, and visitor_info and
	 * consult_content only on left-hand ones.
	 */
	public static class ViewHolder implements Cloneable{
		/**
		 * 关键字，咨询对话
		 */
		public TextView keyword_content,consult_content;
		public LinearLayout visitor_info;
		/**
		 * 左右 头像
		 */
		public ImageView item_chatheadimg_imgv;
		/**
		 * 文字消息内容
		 */
		public TextView item_chatmsg_textv;
		/**
		 * 时间布局
		 */
		public LinearLayout item_chattime_layout;
		/**
		 * 时间
		 */
		public TextView item_chattime_tv;
		/**
		 * 语音/图片
		 */
		public ImageView item_chatImage_imgv;
		/**
		 * 发送失败的图标标识
		 */
		public ImageView item_chat_msg_failed;
		/**
		 * 语音/图片的外部容器
		 */
		public RelativeLayout item_chat_relayout;
		public ProgressBar item_chat_bar;
		
		public TextView leave_msg_expect, leave_msg_mobile,
				leave_msg_email, leave_msg_deatil, leave_msg_qq,
				leave_msg_msn, leave_msg_company, leave_msg_name,
				leave_msg_lytitle;
		
		/**
		 * Object.clone gives a shallow copy, so a clone points at the same widgets. Upload threads
		 * rely on this: the handler updates the live row through the clone.
		 */
		public ViewHolder clone() throws CloneNotSupportedException{
			return (ViewHolder)super.clone();
		}

	}

	public ChatMsgAdapter(ChatFriend context, List<ChatMsgEntity> coll,
			String myid, String myheadimg, String userheadimg, String userName,int isLeave,String session_id) {
		this.guestId = session_id;
		this.isLeave = isLeave;
		this.context = context;
		this.coll = coll;
		this.myid = myid;
		this.mInflater = LayoutInflater.from(context);
		this.myheadimg = myheadimg;
		this.userheadimg = userheadimg;
		this.userName = userName;
		
		this.configManger = ConfigManger.getInstance(context);
		// Example: a stored size of 0 (unset) gives 15; a stored 18 gives 18.
		fsize = configManger.getLong("Setting_FontSize")==0?15:configManger.getLong("Setting_FontSize");
		this.resources = context.getResources();
		// Loads the User rows for the configured UserId and Account, keeping only the newest row
		// (highest _id) per userid.
		listuser = SqlDbMethod.getInstance(context).SelectSQL(
				"select * from User u where u.userid =? and u.account =? and u._id in (select max(_id) from User uu group by uu.userid )",
				new String[] { configManger.getString("UserId"),
						configManger.getString("Account") }, new User());
		// Non-null placeholders so the scratch fields exist before any upload message arrives.
		entityClone = new ChatMsgEntity();
		viewClone = new ViewHolder();
		longPressedEntity = new ChatMsgEntity();
		
		
	}

	public int getCount() {
		return coll.size();
	}

	public Object getItem(int position) {
		return coll.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the cached view when this entity's _id was built before, ignoring convertView.
	 * Otherwise it inflates and fills a new row, starts that entity's send, upload and read work,
	 * caches the row and replaces handler.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ChatMsgEntity entity = coll.get(position);
		final View view;
		if(viewMap.containsKey(entity.get_id())){
			view = viewMap.get(entity.get_id());
		}else{
			final ViewHolder viewHolder = new ViewHolder();
			// Incoming type "4" entities are visitor leave messages and get their own layout; own
			// type "4" messages use the normal right-hand layout.
			if(entity.getType().equals("4") && !myid.equals(entity.getSid())){
				view = mInflater.inflate(R.layout.leave_message_layout, null);
				viewHolder.item_chatheadimg_imgv = (ImageView) view
						.findViewById(R.id.item_leaveheadimg_imgv);
				viewHolder.item_chattime_layout = (LinearLayout) view
						.findViewById(R.id.item_leavetime_layout);
				viewHolder.item_chattime_tv = (TextView) view
						.findViewById(R.id.item_leaveime_tv);
				viewHolder.item_chat_relayout = (RelativeLayout) view
						.findViewById(R.id.item_leave_relayout);
				viewHolder.item_chat_bar = (ProgressBar) view
						.findViewById(R.id.item_leave_bar);
				viewHolder.leave_msg_expect = (TextView) view
						.findViewById(R.id.leave_message_ecpect);
				viewHolder.leave_msg_mobile = (TextView) view
						.findViewById(R.id.leave_message_mobile);
				viewHolder.leave_msg_email = (TextView) view
						.findViewById(R.id.leave_message_email);
				viewHolder.leave_msg_deatil = (TextView) view
						.findViewById(R.id.leave_message_contentdetail);
				viewHolder.leave_msg_qq = (TextView) view
						.findViewById(R.id.leave_message_qq);
				viewHolder.leave_msg_msn = (TextView) view
						.findViewById(R.id.leave_message_msn);
				viewHolder.leave_msg_company = (TextView) view
						.findViewById(R.id.leave_message_company);
				viewHolder.leave_msg_name = (TextView) view
						.findViewById(R.id.leave_message_name);
				viewHolder.leave_msg_lytitle = (TextView) view
						.findViewById(R.id.leave_message_contentbref);
				
				// The long-press listener reads the entity back from the KeyMsg_tag_entity tag set
				// on the next line.
				viewHolder.item_chat_relayout.setOnLongClickListener(new BtnLongClickListener());

				viewHolder.item_chat_relayout.setTag(R.string.KeyMsg_tag_entity, entity);
				
				// A leave row gets a head image, time and parsed leave fields, but no status or
				// type handling.
				showHeadImg(entity, viewHolder);
				showMsgByTime(entity, viewHolder, position);
				showLeaveMsg(entity, viewHolder);
			}else{
				// Own messages use the right layout, which is the only one whose failed icon is
				// looked up; left rows leave item_chat_msg_failed null.
				if (myid.equals(entity.getSid())) {
					view = mInflater.inflate(R.layout.item_chatlist_right, null);
					viewHolder.item_chat_msg_failed = (ImageView) view
							.findViewById(R.id.item_chat_msg_failed);
					viewHolder.item_chatheadimg_imgv = (ImageView) view
							.findViewById(R.id.item_chatheadimg_imgv);
				} else {
					view = mInflater.inflate(R.layout.item_chatlist_left, null);
					// The "msg" entry for this session holds "keyword,url". It is shown only when
					// it has more than commas. For example "shoes,page" shows keyword "shoes";
					// ",page" shows "-".
					String msg_c = ConfigManger.getInstance(context).getString("msg"+guestId);
					if (!"".equals(msg_c.replaceAll(",", ""))) {
						viewHolder.consult_content = (TextView) view
								.findViewById(R.id.consult_content);
						viewHolder.consult_content.setTextColor(context
								.getResources().getColor(R.color.consult_content));
						viewHolder.keyword_content = (TextView) view
								.findViewById(R.id.tip_content);
						String[] msg = msg_c.split(",");
						if ("".equals(msg[0])) {
							viewHolder.keyword_content.setText("-");
						} else {
							viewHolder.keyword_content.setText(msg[0]);
						}
						viewHolder.consult_content.setText(msg[1]);
						// Tapping the consult text opens WebViewActivity with that text as its
						// "url" extra.
						viewHolder.consult_content
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(context, WebViewActivity.class);
										intent.putExtra("url",  viewHolder.consult_content.getText());
										context.startActivity(intent);
									}
								});

					}

					viewHolder.visitor_info = (LinearLayout) view
							.findViewById(R.id.ll_visitor_info);
					// Hidden by default; showIsLeave shows it only for the isleave 2 notice.
					viewHolder.visitor_info.setVisibility(View.GONE);

					viewHolder.item_chatheadimg_imgv = (ImageView) view
							.findViewById(R.id.item_chatheadimg_imgv);
					viewHolder.item_chatheadimg_imgv
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// The soft keyboard is hidden first so the centred visitor
									// popup is not covered.
									InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
									showVisitorInfoPopupWindow(v, position);
								}
							});

				}

				viewHolder.item_chatmsg_textv = (TextView) view
						.findViewById(R.id.item_chatmsg_textv);
				viewHolder.item_chattime_layout = (LinearLayout) view
						.findViewById(R.id.item_chattime_layout);
				viewHolder.item_chattime_tv = (TextView) view
						.findViewById(R.id.item_chattime_tv);
				viewHolder.item_chatImage_imgv = (ImageView) view
						.findViewById(R.id.item_chatImage_imgv);
				viewHolder.item_chat_relayout = (RelativeLayout) view
						.findViewById(R.id.item_chat_relayout);
				viewHolder.item_chat_bar = (ProgressBar) view
						.findViewById(R.id.item_chat_bar);
				viewHolder.item_chat_relayout.setOnLongClickListener(new BtnLongClickListener());
				viewHolder.item_chat_relayout.setTag(R.string.KeyMsg_tag_entity, entity);
				
				
				// showIsLeave runs before showMsgByTime. Status rows reuse the time view for their
				// notice, and showMsgByTime writes a time only when isleave is 0, so the notice is
				// not overwritten.
				showHeadImg(entity, viewHolder);
				showIsLeave(entity, viewHolder, position);
				showMsgByTime(entity, viewHolder, position);
				showMsgByType(entity, viewHolder);
				
			}
			
			// Only one of the two steps can act on a row: sendPendingMessage needs issend 0 and
			// uploadPendingMedia needs issend 2.
			sendPendingMessage(entity, viewHolder,position);
			// Shows the failed icon on right rows whose entity was loaded with issend 3, or with
			// issend 2 and an _id above 0; left rows have no such icon and are skipped.
			if ((entity.getIssend() == 3 || entity.getIssend() ==2)&& viewHolder.item_chat_msg_failed!=null && !viewHolder.item_chat_msg_failed.isShown() && entity.get_id()>0) 
				viewHolder.item_chat_msg_failed.setVisibility(View.VISIBLE);
			uploadPendingMedia(entity, viewHolder,position);
			// Marks the entity and its sender's unread rows as read the first time the row is
			// built.
			changeMsg2Read(entity);
			view.setTag(viewHolder);
			// The holder and the content image view are stored as tags so other code can reach
			// them from the row view.
			view.setTag(R.string.KeyMsg_tag_chat_img, viewHolder.item_chatImage_imgv);
			viewMap.put(entity.get_id(), view);
			
			// A new handler replaces the previous one each time a row is built. Upload threads
			// post to whichever handler is current when they finish, with their own response,
			// row clones and position, which both cases put in the fields before reading them.
			handler = new Handler(){
				public void handleMessage(android.os.Message msg) {
					super.handleMessage(msg);
					Object[] up = (Object[]) msg.obj;
					response = (String) up[0];
					entityClone = (ChatMsgEntity) up[1];
					viewClone = (ViewHolder) up[2];
					pos = msg.arg1;
				// 100 is a picture upload result from upFilePic and 200 a voice result from
				// upFileAmr.
				switch (msg.what) {
				case 100:
					try {
						// On an empty response nothing changes: the row keeps its progress bar and
						// its issend stays 2.
						if(!TextUtils.isEmpty(response)){
							viewClone.item_chat_bar.setVisibility(View.GONE);
							
							// Expects a response shaped like {"files":{"file":{"url":...}}}. A
							// missing key throws JSONException, which is only logged, so the row
							// stays as on an empty response.
							JSONObject responseJson = new JSONObject(response);
							JSONObject fs = responseJson.getJSONObject("files");
							JSONObject ff = fs.getJSONObject("file");
							final String url = ff.getString("url");
							String preFileName = entityClone.getMsg();
							try {
								if (isInsideFolder(pathpic, url.replace("http://", ""))
										&& Filestool.copyFile(preFileName, Constants.path_pic + url.replace("http://", ""))) {
									entityClone.setIssend(0);
									entityClone.setMsg(url);
									// The bubble tag becomes the local copy's path, which a tap
									// opens in the picture viewer.
									viewClone.item_chat_relayout.setTag(pathpic+url.replace("http://", ""));
								}
								// A scaled temporary file (path containing "picTemp") is removed
								// after the copy attempt, whether or not it succeeded.
								if(preFileName.contains("picTemp"))
									Filestool.deleteFile(preFileName);
							} catch (IOException e) {
								e.printStackTrace();
							}
							// The clone shares the live row's widgets, so the send's progress bar
							// and failure timer act on the visible row.
							sendPendingMessage(entityClone, viewClone,pos);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 200:
					try {
						if(!TextUtils.isEmpty(response)){
							
							JSONObject responseJson = new JSONObject(response);
							JSONObject fs = responseJson.getJSONObject("files");
							JSONObject ff = fs.getJSONObject("file");
							final String url = ff.getString("url");
							String preFileName = entityClone.getMsg();
							try {
								// Same check as the picture case, against pathvocie and
								// Constants.path_vocie.
								if(isInsideFolder(pathvocie, url.replace("http://", ""))
										&& Filestool.copyFile(preFileName, Constants.path_vocie + url.replace("http://", ""))){
									entityClone.setIssend(0);
									entityClone.setMsg(url);
									// Stores the URL without its scheme; the tap handler puts
									// pathvocie in front of it to find the local copy.
									viewClone.item_chat_relayout.setTag(url.contains("http://")?url.replace("http://", ""):url);
								}
								// The original recording is deleted after the copy attempt whether
								// or not the copy succeeded.
								Filestool.deleteFile(preFileName);
							} catch (IOException e) {
								e.printStackTrace();
							}
							sendPendingMessage(entityClone, viewClone,pos);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
			};
		}
		return view;
	}
	
	
	
	
	
	/**
	 * Compares canonical paths, so ".." steps and symbolic links are resolved first. Example: base
	 * /sd/pic with name a/b.jpg gives /sd/pic/a/b.jpg, which starts with /sd/pic/ and returns
	 * true. The name ../x gives /sd/x and returns false. A name that resolves to the base itself
	 * also returns false, and an IOException returns false.
	 */
	private static boolean isInsideFolder(String base, String name) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String target = new File(base, name).getCanonicalPath();
			return target.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Acts only on own messages with issend 2. Type "3" is voice and "2" is a picture. The entity
	 * is inserted first so it has an _id, which upFailed needs to mark that row failed.
	 */
	private void uploadPendingMedia(final ChatMsgEntity entity,final ViewHolder viewHolder,int position) {
		if(myid.equals(entity.getSid()) && entity.getIssend() == 2){
			if (entity.getType().equals("3")) {
				saveMsg2DB(entity);
				viewHolder.item_chat_bar.setVisibility(View.VISIBLE);
				upFileAmr(entity, viewHolder,position);
			} else if (entity.getType().equals("2")) {
				saveMsg2DB(entity);
				viewHolder.item_chat_bar.setVisibility(View.VISIBLE);
				upFilePic(entity, viewHolder,position);
			} 
		}
	}
	
	/**
	 * Uploads on a new thread. The fields are reset to fresh objects first. The thread then
	 * posts what 100 with its response, clones of this row and the position when it finishes;
	 * a failed upload marks the row failed.
	 */
	private void upFilePic(final ChatMsgEntity entity,
			final ViewHolder viewHolder,final int position) {
		Runnable runnable = new Runnable() {
			@SuppressLint("ResourceAsColor")
			@Override
			public void run() {
				try{
					try {
						ChatMsgEntity entityClone = entity.clone();
						ViewHolder viewClone = viewHolder.clone();
						// The picture is shrunk by scaleDownPic before upload, and 1 is passed to
						// Uploading as its type code.
						String response = new Upload().Uploading(scaleDownPic(entityClone.getMsg()),1);
						// The message goes to whichever handler is current when the upload ends.
						// If none has been created, the result is dropped and the bar stays
						// visible.
						if(handler!=null){
							android.os.Message message = android.os.Message.obtain();
							message.obj = new Object[] { response, entityClone, viewClone };
							message.arg1 = position;
							message.what = 100;
							handler.sendMessage(message);
						}
					} catch (CloneNotSupportedException e1) {
						e1.printStackTrace();
					}
					
				}catch(Exception e){
					e.printStackTrace();
					upFailed(entity, viewHolder);
				}
			}
		};
		// These resets run on the calling thread before the upload thread starts.
		entityClone = new ChatMsgEntity();
		viewClone = new ViewHolder();
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * Decodes the file sampled toward 200 by 200 and writes it through Filestool to a new file;
	 * that file, not the original, is uploaded.
	 */
	private String scaleDownPic(String path) {
		Bitmap bmp = Filestool.decodeSampledBitmapFromResource(path, 200, 200);
		File file = Filestool.inputstreamtofile(context, Filestool.Bitmap2InputStream(bmp));
		return file.getPath();
	}

	private void upFileAmr(final ChatMsgEntity entity,
			final ViewHolder viewHolder,final int position) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
				ChatMsgEntity entityClone = entity.clone();
				ViewHolder viewClone = viewHolder.clone();
				// Voice goes up unchanged with type code 2, and its result is posted as what 200.
				String response = new Upload().Uploading(entityClone.getMsg(),2);
				if(handler!=null){
					android.os.Message message = android.os.Message.obtain();
					message.obj = new Object[] { response, entityClone, viewClone };
					message.arg1 = position;
					message.what = 200;
					handler.sendMessage(message);
				}
				} catch (CloneNotSupportedException e1) {
					e1.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					upFailed(entity, viewHolder);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		entityClone = new ChatMsgEntity();
		viewClone = new ViewHolder();
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * A row whose upload failed is marked failed (issend 3), as a send that times out is.
	 */
	private void upFailed(final ChatMsgEntity entity, final ViewHolder viewHolder) {
		entity.setIssend(3);
		// The update matches by _id, so it depends on saveMsg2DB having set one.
		SqlDbMethod.getInstance(context).execSQL("update Message set issend =3 where _id =?",
				new String[] { String.valueOf(entity.get_id()) });
		// Called from an upload thread, so the widget changes are posted to the UI thread. Uploads
		// are started only for own messages, whose right-hand rows have the failed icon this
		// needs.
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				viewHolder.item_chat_bar.setVisibility(View.GONE);
				viewHolder.item_chat_msg_failed.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * 显示客服或访客 头像
	 * @param entity
	 * @param viewHolder
	 */
	private void showHeadImg(final ChatMsgEntity entity,
			final ViewHolder viewHolder) {
		if (myid.equals(entity.getSid())) {
			// A cached own head bitmap is reused. The field is replaced by a rounded copy, and
			// that copy is rounded again for display.
			if(bitmap_myhead != null && !bitmap_myhead.isRecycled()){
				bitmap_myhead = Filestool.toRoundBitmap(bitmap_myhead);
				viewHolder.item_chatheadimg_imgv.setImageBitmap(Filestool.toRoundBitmap(bitmap_myhead));
			}else if(!TextUtils.isEmpty(myheadimg)){
				
				ResGetHelper resGetHelper = new ResGetHelper(context);
				
				// The tag tells ResGetHeadimgCallback which field to cache the loaded bitmap in.
				viewHolder.item_chatheadimg_imgv.setTag("myhead");
				resGetHelper.getAsynHeadimg(
						myheadimg, viewHolder.item_chatheadimg_imgv, new ResGetHeadimgCallback());
			} 

		} else {
			// A visitor with a recorded search source gets that engine's icon instead of the
			// downloaded head image.
			if(!"".equals(configManger.getString("search"+entity
					.getSid()))){
				setHeadImage(viewHolder.item_chatheadimg_imgv,configManger.getString("search"+entity
						.getSid()));
			}else if(!TextUtils.isEmpty(userheadimg)){
				
				ResGetHelper resGetHelper = new ResGetHelper(context);
				viewHolder.item_chatheadimg_imgv.setTag("userhead");
				resGetHelper.getAsynHeadimg(
						userheadimg, viewHolder.item_chatheadimg_imgv, new ResGetHeadimgCallback());
			}

		}

	}

	private void showMsgByTime(final ChatMsgEntity entity,
			final ViewHolder viewHolder,int position) {
		// Times are shown only for entities whose issend is not 0 and whose isleave is 0; rows
		// pending a send get their time tags from sendPendingMessage.
		if(entity.getIssend()!=0 && entity.getIsleave()==0){
			
			// 对在线信息显示时间
			if (position>0) {
				// After the first row, TimerHelper is given the previous entity's time as well, so
				// it can compare the two when setting the time text.
				ChatMsgEntity lastentity = coll.get(position-1);
				TimerHelper
				.getInstance(context)
						.setTimeTextViewdate(lastentity.getTime() ,entity.getTime(),
								viewHolder.item_chattime_tv);
			}else{
				// 设置唯一时间显示
				TimerHelper.getInstance(context).setTimeViewdate(
						(entity.getTime() ), viewHolder.item_chattime_tv);
			}
		}
	}
	
	@SuppressLint("ResourceAsColor")
	private void showIsLeave(final ChatMsgEntity entity, final ViewHolder viewHolder,int position) {
		// 对状态栏信息显示
		if (entity.getIsleave() == 1) {
			viewHolder.item_chatheadimg_imgv.setVisibility(View.GONE);
			viewHolder.item_chatmsg_textv.setVisibility(View.GONE);
			viewHolder.item_chattime_layout.setVisibility(View.VISIBLE);
			viewHolder.item_chattime_tv.setVisibility(View.GONE);
			viewHolder.item_chatImage_imgv.setVisibility(View.GONE);
			viewHolder.item_chat_relayout.setVisibility(View.GONE);
			viewHolder.item_chat_bar.setVisibility(View.GONE);
			viewHolder.item_chattime_tv
					.setText("系统提示:对方已经离线");
			viewHolder.item_chattime_tv.setTextSize(15);
			viewHolder.item_chattime_tv.setVisibility(View.VISIBLE);
		} else if (entity.getIsleave() == 2) {
			// visitor_info is looked up only for left rows, so this case expects an incoming
			// entity.
			viewHolder.visitor_info.setVisibility(View.VISIBLE);
			viewHolder.item_chatheadimg_imgv.setVisibility(View.GONE);
			viewHolder.item_chatmsg_textv.setVisibility(View.GONE);
			viewHolder.item_chattime_layout.setVisibility(View.VISIBLE);
			viewHolder.item_chattime_tv.setVisibility(View.GONE);
			viewHolder.item_chatImage_imgv.setVisibility(View.GONE);
			viewHolder.item_chat_relayout.setVisibility(View.GONE);
			viewHolder.item_chat_bar.setVisibility(View.GONE);
			viewHolder.item_chattime_tv
					.setText("系统提示:访客建立对话成功");
			viewHolder.item_chattime_tv.setTextSize(15);
			viewHolder.item_chattime_tv.setVisibility(View.VISIBLE);
		} else if (entity.getIsleave() == 3) {
			viewHolder.item_chatheadimg_imgv.setVisibility(View.GONE);
			viewHolder.item_chatmsg_textv.setVisibility(View.GONE);
			viewHolder.item_chattime_layout.setVisibility(View.VISIBLE);
			viewHolder.item_chattime_tv.setVisibility(View.GONE);
			viewHolder.item_chatImage_imgv.setVisibility(View.GONE);
			viewHolder.item_chat_relayout.setVisibility(View.GONE);
			viewHolder.item_chat_bar.setVisibility(View.GONE);
			viewHolder.item_chattime_tv
					.setText((entity.getMsg()));
			viewHolder.item_chattime_tv.setTextSize(15);
			viewHolder.item_chattime_tv.setVisibility(View.VISIBLE);
		} else if (entity.getIsleave() == 4) {
			viewHolder.item_chatheadimg_imgv.setVisibility(View.GONE);
			viewHolder.item_chatmsg_textv.setVisibility(View.GONE);
			viewHolder.item_chattime_layout.setVisibility(View.VISIBLE);
			viewHolder.item_chattime_tv.setVisibility(View.GONE);
			viewHolder.item_chatImage_imgv.setVisibility(View.GONE);
			viewHolder.item_chat_relayout.setVisibility(View.GONE);
			viewHolder.item_chat_bar.setVisibility(View.GONE);
			viewHolder.item_chattime_tv
					.setText("系统提示:有对话转接给您");
			viewHolder.item_chattime_tv.setTextSize(15);
			viewHolder.item_chattime_tv.setVisibility(View.VISIBLE);
		}
	}
	
	private void showMsgByType(final ChatMsgEntity entity,final ViewHolder viewHolder) {
		// Text: ExpressionUtil turns codes like {53b#5#} or {53b#42#} into emoticons. Linkify then
		// makes web addresses, e-mail addresses and phone numbers clickable, and the bubble is
		// sized to the text.
		if("1".equals(entity.getType())){
			SpannableString spannableString = ExpressionUtil.
					getExpressionString(context, entity.getMsg().toString(), "\\{53b\\#[1-7][0-9]\\#\\}|\\{53b\\#[1-9]\\#\\}|\\{53b\\#73\\#\\}");
			viewHolder.item_chatmsg_textv.setText(spannableString);
			viewHolder.item_chatmsg_textv.setTextSize(fsize);
			Linkify.addLinks(viewHolder.item_chatmsg_textv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
			viewHolder.item_chatmsg_textv.setLinksClickable(true);
			setChatDialogWidthText(viewHolder.item_chat_relayout,viewHolder.item_chatmsg_textv);
		}else if("3".equals(entity.getType())){
			String message = entity.getMsg();
			// When msg has a "\r\n", only its second line is used as the voice address.
			if (message.contains("\r\n")) {
				message = message.split("\r\n")[1];
			}
			final String mesg = message;
			if(message.contains("http://")){
				message = message.replace("http://", "");
			}
			
			// The tap handler plays from this tag, using the type tag to pick voice playback.
			viewHolder.item_chat_relayout.setTag(message);
			viewHolder.item_chat_relayout.setTag(R.string.KeyChatAdapter_relayout_type,entity.getType());
			viewHolder.item_chat_relayout.setOnClickListener(new btnClickListener());
			
			// The displayed duration is never below 1. Lookup order: a copy under pathvocie, then
			// msg as a local path. Otherwise the file is fetched in the background and the
			// duration is read from the address for now.
			int d = 1;
			if(Filestool.isExists(pathvocie + message)){
				d = (MediaStoreMusic
						.getInstance(context).getMusicDuration(
								pathvocie+message)) >1?MediaStoreMusic.getInstance(context)
								.getMusicDuration(pathvocie+message):1;
				
				viewHolder.item_chatmsg_textv.setText(d + "\"");
				setChatImageWidth(d,viewHolder);
			}else if(Filestool.isExists(message)){
			
				d = (MediaStoreMusic
						.getInstance(context).getMusicDuration(
								message)) >1?MediaStoreMusic.getInstance(context)
								.getMusicDuration(message):1;
				
				viewHolder.item_chatmsg_textv.setText(d + "\"");
				setChatImageWidth(d,viewHolder);
			}else{
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						Looper.prepare();
						
						try { 
							String message = mesg;
							// A name that escapes pathvocie is not downloaded.
							if (!isInsideFolder(pathvocie, message.replace("http://", "")))
								return;
							File saveFile = Filestool.mkfile(Constants.path_vocie
									+ message.replace("http://", ""));
							DownResHelper.getInitDownResHelper().downloadUpdateFile(message, saveFile);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
				d = (MediaStoreMusic
						.getInstance(context).getMusicDuration(
								message)) >1?MediaStoreMusic.getInstance(context)
								.getMusicDuration(message):1;
				
				viewHolder.item_chatmsg_textv.setText(d + "\"");
				setChatImageWidth(d,viewHolder);
				
			}
			
			
			// The Boolean tag is read by the tap handler as isMe when playing, and picks the right
			// or left voice animation.
			if (myid.equals(entity.getSid())) {
				viewHolder.item_chatImage_imgv
						.setBackgroundResource(R.drawable.voice_right);
				viewHolder.item_chatImage_imgv.setTag(true);
			} else {
				viewHolder.item_chatImage_imgv
						.setBackgroundResource(R.drawable.voice_left);
				viewHolder.item_chatImage_imgv.setTag(false);
			}
		}else if("2".equals(entity.getType())){
			String message = "";
			String mesg = "";
			// A picture message may carry a caption: "[IMG]...,caption" or "caption,[IMG]...". The
			// part with "[IMG]" becomes the path and the other becomes the text. For example
			// "hi,[IMG]p" gives path "[IMG]p" and caption "hi".
			if(entity.getMsg().contains("[IMG]")){
				String[]  s = entity.getMsg().split(",");
				if(s[0].contains("[IMG]")){
					message = s[0];
					if(s.length>1){
						mesg = s[1];
						viewHolder.item_chatmsg_textv.setText(mesg);
					}
				}else{
					message = s[1];
					if(s.length>1){
						mesg = s[0];
						viewHolder.item_chatmsg_textv.setText(mesg);
					}
				}
			}else{
				message = entity.getMsg();
			}
			
			if (message.contains("\r\n")) {
				message = message.split("\r\n")[1];
			}
			final String path;
			final String temp = message;
			if(message.contains("http://"))
				message = message.replace("http://", "");
			// Picks the copy under pathpic, then msg as a local path. Otherwise it starts a
			// background download and points path at where that download will be saved.
			if(Filestool.isExists(pathpic+message))
				path = pathpic+message;
			else if(Filestool.isExists(message)){
				path = message;
			}else{
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						Looper.prepare();
						
						try {
							String message = temp;
							if (!isInsideFolder(pathpic, message.replace("http://", "")))
								return;
							File saveFile = Filestool.mkfile(Constants.path_pic
									+ message.replace("http://", ""));
							DownResHelper.getInitDownResHelper().downloadUpdateFile(message, saveFile);
							bitmap = Filestool.decodeFile(saveFile);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
				// The download is still running here, so showChatPic shows an image only if
				// decoding this path already returns a bitmap.
				path = Constants.path_pic+message;
			}
			
			if(!TextUtils.isEmpty(path))
				showChatPic(path,entity.getType(),viewHolder);
		}else if("4".equals(entity.getType())){
			SpannableString spannableString = ExpressionUtil.
					getExpressionString(context, entity.getMsg().toString(), "\\{53b\\#[1-7][0-9]\\#\\}|\\{53b\\#[1-9]\\#\\}|\\{53b\\#73\\#\\}");
			viewHolder.item_chatmsg_textv.setText(spannableString);
			viewHolder.item_chatmsg_textv.setTextSize(fsize);
			Linkify.addLinks(viewHolder.item_chatmsg_textv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
			viewHolder.item_chatmsg_textv.setLinksClickable(true);
			setChatDialogWidthText(viewHolder.item_chat_relayout,viewHolder.item_chatmsg_textv);
		}
	
	}

	/**
	 * Parses a visitor's leave message in one of two formats. The "<br/>" form is
	 * "Key:&nbsp;Value<br/>...<br/>?name": the last segment, minus its first character, is the
	 * name. Otherwise the text is "detail/nickname".
	 */
	private void showLeaveMsg(final ChatMsgEntity entity,final ViewHolder viewHolder) {
		String msg = entity.getMsg();
		Map<String, String> map = new HashMap<String, String>();
		if (msg.contains("<br/>")) {
			// Example: "Phone:&nbsp;123<br/>QQ:&nbsp;456<br/>?Li" maps Phone to 123 and QQ to 456,
			// and gives the name "Li".
			String[] arr = msg.split("<br/>");
			String name = arr[arr.length - 1];
			name = name.substring(1);
			// 截取msg字符串
			for (int i = 0; i < arr.length - 1; i++) {
				String[] arr2 = arr[i].split(":&nbsp;");
				map.put(arr2[0], arr2[1]);
			}
			if (name != null) {
				name = "访客: "+name;
				viewHolder.leave_msg_name.setText(name);
			} else {
				viewHolder.leave_msg_name.setVisibility(View.GONE);
			}
			// Phone is applied first, then Mobile. When both are present the Mobile text replaces
			// the Phone text; when neither is present the field is hidden.
			if (map.containsKey("Phone")) {
				String mobile = map.get("Phone");
				if (mobile!=null) {
					mobile = "电话: "+mobile;
					viewHolder.leave_msg_mobile.setText(mobile);
				} else {
					viewHolder.leave_msg_mobile.setVisibility(View.GONE);
				}
			} else {
				viewHolder.leave_msg_mobile.setVisibility(View.GONE);
			}
			if (map.containsKey("Mobile")) {
				viewHolder.leave_msg_mobile.setVisibility(View.VISIBLE);
				String mobile = map.get("Mobile");
				if (mobile!=null) {
					mobile = "电话: "+mobile;
					viewHolder.leave_msg_mobile.setText(mobile);
				} else {
					viewHolder.leave_msg_mobile.setVisibility(View.GONE);
				}
			} else if (!map.containsKey("Phone")) {
				viewHolder.leave_msg_mobile.setVisibility(View.GONE);
			}
			if (map.containsKey("Email")) {
				String email = map.get("Email");
				if (email != null) {
					email = "邮箱: "+email;
					viewHolder.leave_msg_email.setText(email);
				} else {
					viewHolder.leave_msg_email.setVisibility(View.GONE);
				}
			} else {
				viewHolder.leave_msg_email.setVisibility(View.GONE);
			}
			if (map.containsKey("MSN")) {
				String msn = map.get("MSN");
				if (msn != null) {
					msn = "MSN: "+msn;
					viewHolder.leave_msg_msn.setText(msn);
				} else {
					viewHolder.leave_msg_msn.setVisibility(View.GONE);
				}
			} else {
				viewHolder.leave_msg_msn.setVisibility(View.GONE);
			}
			if (map.containsKey("Company")) {
				String company = map.get("Company");
				if (company != null) {
					company = "公司: "+company;
					viewHolder.leave_msg_company.setText(company);
				} else {
					viewHolder.leave_msg_company.setVisibility(View.GONE);
				}
			} else {
				viewHolder.leave_msg_company.setVisibility(View.GONE);
			}
			if (map.containsKey("QQ")) {
				String qq = map.get("QQ");
				if (qq != null) {
					qq = "QQ:  "+qq;
					viewHolder.leave_msg_qq.setText(qq);
				} else {
					viewHolder.leave_msg_qq.setVisibility(View.GONE);
				}
			} else {
				viewHolder.leave_msg_qq.setVisibility(View.GONE);
			}
			// In this format the labelled fields replace the free-text title and detail.
			viewHolder.leave_msg_lytitle.setVisibility(View.GONE);
			viewHolder.leave_msg_deatil.setVisibility(View.GONE);
		} else {
			viewHolder.leave_msg_qq.setVisibility(View.GONE);
			viewHolder.leave_msg_msn.setVisibility(View.GONE);
			viewHolder.leave_msg_company.setVisibility(View.GONE);
			viewHolder.leave_msg_email.setVisibility(View.GONE);
			viewHolder.leave_msg_mobile.setVisibility(View.GONE);
			// "detail/name": the name follows the last slash; the detail may hold slashes.
			int cut = msg.lastIndexOf("/");
			String detail = cut < 0 ? msg : msg.substring(0, cut);
			String nickname = cut < 0 ? "" : msg.substring(cut + 1);


			viewHolder.leave_msg_deatil.setText(detail);
			viewHolder.leave_msg_name.setText("访客: "+nickname);
			viewHolder.leave_msg_deatil.setTextSize(fsize);
			Linkify.addLinks(viewHolder.leave_msg_deatil, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
			viewHolder.leave_msg_deatil.setLinksClickable(true);
			// The bubble is sized from the widest of three views. It starts with the name. If the
			// name is no wider than the label "留言内容：" (leave message content), it uses the title
			// view instead. If the detail is at least as wide as the label, it uses the detail.
			TextView maxview = viewHolder.leave_msg_name;
			
			if(paint.measureText("访客: "+nickname)<=paint.measureText("留言内容：")){
				maxview = viewHolder.leave_msg_lytitle;
			}else
				maxview = viewHolder.leave_msg_name;
			
			if(paint.measureText("留言内容：")<=paint.measureText(detail)){
				maxview = viewHolder.leave_msg_deatil;
			}
			setChatDialogWidthText(viewHolder.item_chat_relayout,maxview);
		}

	}

	/**
	 * Clamps the bubble width between the chatMinLength and chatMaxLength dimensions. Example with
	 * min 60 and max 200: a measured 30 gives 60 on one line, 100 gives 100 on one line, and 250
	 * gives 200 with wrapping. Any exception is logged and leaves the width as it was.
	 */
	private void setChatDialogWidthText(RelativeLayout item_chat_relayout,TextView tv) {
		try{
			float f = resources
					.getDimension(R.dimen.chatMinLength);
			float fmax = resources
					.getDimension(R.dimen.chatMaxLength);
			LayoutParams linearParams = (LayoutParams) item_chat_relayout.getLayoutParams();
			paint.setTextSize(tv.getTextSize());
			String msg = tv.getText().toString();
			msg = msg.replaceAll("\\{53b\\#[1-7][0-9]\\#\\}|\\{53b\\#[1-9]\\#\\}|\\{53b\\#73\\#\\}", "哈哈");
			int w = (int) paint.measureText(msg);
			// The pixel width from the Paint is passed through Dip2Px before it is compared with
			// the limits.
			w = Filestool.Dip2Px(context, w);
			if(f>w){
				linearParams.width = (int)f;
				tv.setSingleLine(true);
			}else if(w>=f && w<fmax){
				linearParams.width = w;
				tv.setSingleLine(true);
			}else{
				linearParams.width = (int)fmax;
				tv.setSingleLine(false);
			}
			item_chat_relayout.invalidate();
		}catch(Exception e){
			Log.e(TAG, ""+e.toString());
		}
		
	}
	
	private void setChatDialogWidthPic(RelativeLayout item_chat_relayout,View v) {
		try{
			float f = resources
					.getDimension(R.dimen.chatMinLength);
			LayoutParams linearParams = (LayoutParams) item_chat_relayout.getLayoutParams();
			// A spec of 0 is UNSPECIFIED, so the view reports its natural size. The bubble gets
			// that width, but never less than chatMinLength.
			v.measure(0, 0);  
			int w = v.getMeasuredWidth();
			if(f>w)
				linearParams.width = (int)f;
			else
				linearParams.width = w;
			item_chat_relayout.invalidate();
		}catch(Exception e){
			Log.e(TAG, ""+e.toString());
		}
		
	}
	
	private void setChatImageWidth(int time,ViewHolder viewHolder) {
		float f = resources
				.getDimension(R.dimen.chatMinLength);
		// Width grows linearly with duration and doubles at 30. With a minimum of 60: 1 gives 62,
		// 15 gives 90 and 30 gives 120. There is no upper limit.
		int l = (int) (f/30.0f*time+f);
		LayoutParams linearParams = (LayoutParams) viewHolder.item_chat_relayout.getLayoutParams();
		linearParams.width = l;
		viewHolder.item_chat_relayout.invalidate();
		
	}

	/**
	 * Both branches decode the file sampled toward 300 by 300 and do nothing if decoding returns
	 * null. A path still holding "[IMG]" shows the bitmap as is. Any other path is framed on the
	 * wangziyan drawable and sizes the bubble to the image.
	 */
	private void showChatPic(String path,String type,ViewHolder viewHolder) {
		if (path.contains("[IMG]")) {
			Bitmap bitmap = Filestool.decodeSampledBitmapFromResource(new File(path), 300, 300);
			if(bitmap != null){
				viewHolder.item_chatImage_imgv.setImageBitmap(bitmap);
				viewHolder.item_chat_relayout.setTag(R.string.KeyChatAdapter_relayout_type,type);
				viewHolder.item_chat_relayout.setTag(path);
				viewHolder.item_chat_relayout.setOnClickListener(new btnClickListener());
			}
			
		}else{
			Bitmap bitmap = Filestool.decodeSampledBitmapFromResource(new File(path), 300, 300);
			if(bitmap != null){
				Bitmap bg = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.wangziyan);
				Bitmap bitmap1 =Filestool.getBoxShapedImage(bg,bitmap,bitmap.getWidth(),bitmap.getHeight());
				viewHolder.item_chatImage_imgv.setImageBitmap(bitmap1);
				viewHolder.item_chat_relayout.setTag(R.string.KeyChatAdapter_relayout_type,type);
				setChatDialogWidthPic(viewHolder.item_chat_relayout,viewHolder.item_chatImage_imgv);
				// The tap handler opens this path in ChatFriendShowPic.
				viewHolder.item_chat_relayout.setTag(path);
				viewHolder.item_chat_relayout.setOnClickListener(new btnClickListener());
			}
		}
	}

	public void sendPendingMessage(ChatMsgEntity entity, final ViewHolder viewHolder,int position) {
		// Acts only on own messages with issend 0. A markid already set means a resend:
		// sendMessageToTcp then skips the database insert, except for type "4". Otherwise a new
		// UUID becomes the markid and the message is inserted before sending.
		if (myid.equals(entity.getSid()) && entity.getIssend() == 0) {
			com.galvatro.android53kf.utils.Log.logD(TAG, "send message "+entity.getMsg());
			String uuid;
			if(entity.getMarkid()!=null && !"".equals(entity.getMarkid())){
				uuid = entity.getMarkid();
				sendMessageToTcp(entity,true);
			}else{
				uuid = UUID.randomUUID().toString();
				entity.setMarkid(uuid);
				sendMessageToTcp(entity,false);
			}
			viewHolder.item_chat_bar.setVisibility(View.VISIBLE);
			if (position>0) {
				// The time view carries the entity and the one before it; at position 0 the
				// previous entity tag is null.
				viewHolder.item_chattime_tv.setTag(R.string.KeyMsg_tag_entity, coll.get(position));
				viewHolder.item_chattime_tv.setTag(R.string.KeyMsg_tag_lastentity, coll.get(position-1));
			}else{
				viewHolder.item_chattime_tv.setTag(R.string.KeyMsg_tag_lastentity, null);
			}
			// The row and its timer are registered under the same UUID, so both can be found from
			// a send result by markid.
			viewTempMap.put(uuid, viewHolder);
			startSendTimeout(viewHolder.item_chat_bar, uuid, viewHolder.item_chat_msg_failed);
		}

	}

	private void showVisitorInfoPopupWindow(View view,int pos) {
		// The list shows the visitor IP (if permitted), the visit length, the keyword or "-", the
		// source (if permitted, "直接访问" meaning direct visit when none is stored) and the landing
		// URL, in that order. It stays empty when the "msg" entry holds only commas.
		items = new ArrayList<String>();

		View contentView = LayoutInflater.from(context).inflate(
				R.layout.visitor_content_layout, null);

		ImageView cancel = (ImageView) contentView.findViewById(R.id.iv_cancel);
		ListView lv_items = (ListView) contentView
				.findViewById(R.id.list_items);
		
		String time ;
		// Visit length runs from start_time to end_time once the visit has ended, and to the
		// current time while end_time is 0.
		if (configManger.getLong("end_time"+guestId)!=0) {
			time = TimerHelper.setTime_MMSS(configManger.getLong("end_time"+guestId)-
					configManger.getLong("start_time"+guestId));
		}else{
			time = TimerHelper.setTime_MMSS(System.currentTimeMillis()-
					configManger.getLong("start_time"+guestId));
		}
		// 访客界面 显示 访客 网站信息相关
		String msg_c = ConfigManger.getInstance(context).getString("msg"+guestId);
		if (!"".equals(msg_c.replaceAll(",", ""))) {
			String[] msg = msg_c.split(",");

			// "admin" or "1" in fkdq_permission shows the IP; any other value shows "暂无权限" (no
			// permission). fkly_permission gates the source the same way.
			if ("admin".equals(configManger.getString("fkdq_permission"))
					|| "1".equals(configManger.getString("fkdq_permission"))) {
				items.add(ConfigManger.getInstance(context).getString("guest_ip"+guestId));
			} else {
				items.add("暂无权限");
			}
			items.add(time);
			if("".equals(msg[0]))
				msg[0] = "-";
			String source;
			if ("admin".equals(configManger.getString("fkly_permission"))
					|| "1".equals(configManger.getString("fkly_permission"))) {
				if("".equals(configManger.getString("search"+guestId))){
					source= "直接访问";
				}else{
					source = configManger.getString("search"+guestId);
				}
			} else {
				source = "暂无权限";
			}
			items.add(msg[0]);
			items.add(source);
			items.add(msg[1]);
		}

		lv_items.setAdapter(new ItemAdapter(items, context));

		// The popup takes focus and is centred on the screen; the cancel icon closes it.
		final PopupWindow popupWindow = new PopupWindow(contentView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.white));

		popupWindow.showAtLocation(view, Gravity.CENTER,0,0);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

	}

	private void startSendTimeout(final ProgressBar bar,String uuid,final ImageView failedImage) {
		// A one-shot Timer named by the markid fires once after 40 seconds; it is kept so that
		// other code can cancel it through getTimerHashMap.
		Timer timer = new Timer(uuid);
		timer.schedule(new TimeTaskByBar(bar,uuid,	failedImage), 40000);
		timerHashMap.put(uuid, timer);
	}

	/**
	 * When it fires, the row is marked failed only if its progress bar is still visible, but the
	 * database row with this markid is set to issend 3 with the current time in every case.
	 */
	class TimeTaskByBar extends TimerTask{
		private ProgressBar bar;
		private ImageView failed;
		private String uuid;
		public TimeTaskByBar(ProgressBar bar,String uuid,ImageView image){
			this.uuid = uuid;
			this.bar = bar;
			failed = image;
		}
		@Override
		public void run() {
			com.galvatro.android53kf.utils.Log.v(TAG, "cancelMsgBar");
			// Visibility is read on the timer's thread; the widget changes are posted to the UI
			// thread.
			if (bar.getVisibility() == View.VISIBLE) {
				context.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						failed.setVisibility(View.VISIBLE);
						bar.setVisibility(View.GONE);
						com.galvatro.android53kf.utils.Log.v(TAG, "cancelMsgBar-gone");
					}
				});
						
			}
			
			SqlDbMethod.getInstance(context).execSQL(
					"update Message set time =? ,issend =3 where markid =?",
					new String[] { String.valueOf(System.currentTimeMillis()),uuid });
			this.cancel();
			
		}
		
	}

	/**
	 * One update marks every unread message from this sender to the current UserId as read. Later
	 * in-memory entities from that sender still have isread 0, so each runs the update once, now
	 * matching nothing.
	 */
	private void changeMsg2Read(final ChatMsgEntity entity) {
		if (entity.getIsread() == 0) {
			com.galvatro.android53kf.utils.Log.logD(TAG, "设置信息为已读");
			entity.setIsread(1);
			SqlDbMethod.getInstance(context).execSQL(
							"update Message set isread = '1' where sid=? and did = ? and isread ='0'",
							new String[] { entity.getSid(),ConfigManger.getInstance(context).getString("UserId") });

		}
	}

	/**
	 *   显示imageSpan表情图片内容
	 *   
	 * @param tv
	 * @param imageId
	 */
	public void showBitmapToTextView(TextView tv, int imageId) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
				imageId);
		ImageSpan imageSpan = new ImageSpan(context, bitmap);
		SpannableString spannableString = new SpannableString("ic_launche");
		spannableString
				.setSpan(imageSpan, 0, "ic_launche".length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(spannableString);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * 聊天发送 消息 保存到本地  Message 表
	 * @param entity
	 */
	private void saveMsg2DB(ChatMsgEntity entity) {
		// A null markid is stored as "", and _id is taken only when the insert returns a nonzero
		// id.
		if(TextUtils.isEmpty(entity.getMarkid())){
			entity.setMarkid("");
		}
		int _id = SqlDbMessage.getInstance(context).insert(entity);
		if (_id != 0) {
			entity.set_id(_id);
		}
	}
	
	public void sendMessageToTcp(ChatMsgEntity entity,boolean isResend) {
		// Type "4" takes the leave path every time, so it is inserted again even on a resend.
		// Other types are only sent on a resend and are inserted and sent when new.
		if(entity.getType().equals("4"))
			sendLeaveMessage(entity);
		else{
			if (isResend) {
				sendMessage(entity);
			}else{
				sendOnlineMessageToTcp(entity);
			}
		}
		
	}

	/**
	 * 聊天发送 消息 保存后发送
	 * @param entity
	 */
	private void sendOnlineMessageToTcp(ChatMsgEntity entity) {
		int _id = SqlDbMessage.getInstance(context).insert(entity);
		if (_id != 0) {
			entity.set_id(_id);
			sendMessage(entity);
		} else {
			Log.e(TAG, "保存数据异常");
		}
	}

	/**
	 * 发送离线消息
	 * @param entity
	 */
	private void sendLeaveMessage(ChatMsgEntity entity) {
		String msg = entity.getMsg();
		List<String> sidsList = new ArrayList<String>();
		String guest_id = entity.getDid();
		String map_roistring = ConfigManger.getInstance(context).getString("访客"+guest_id);
		// The "访客" entry for this guest is a bracketed list. It is flattened to commas, for
		// example "[a, b]" becomes "a,b".
		String sid_string = map_roistring.replace("[", "").replace("]", "").replace(", ", ",");

		int _id = SqlDbMessage.getInstance(context).insert(entity);
		if (_id != 0) {
			entity.set_id(_id);
			String RUDP_ADDRESS = ConfigManger.getInstance(context).getString(
					"TCP_localAdress");
			String RUDPSERVICE_ADDRESS = ConfigManger.getInstance(context)
					.getString("TCP_ServiceAdress");
			// After a successful insert, the same RLM body goes both to MessageManager.getMessage,
			// with the configured TCP addresses and 10, and to sendJsonMessage.
			MessageManager.getMessage(
					context,
					RUDP_ADDRESS,
					RUDPSERVICE_ADDRESS,
					MessageManager.getRLMbody(context,ConfigManger.getInstance(context).getString("UserId"),entity.getDid(),entity.getS_dwid(), msg,
							sid_string, entity.getMarkid()),
					10);
			
			MessageManager.sendJsonMessage(MessageManager.getRLMbody(context, ConfigManger.getInstance(context).getString("UserId"),entity.getDid(),entity.getS_dwid(), msg,
					sid_string, entity.getMarkid()));
			
		} else {
			Log.e(TAG, "保存数据异常");
		}
	}

	/**
	 * 发送在线信息
	 * @param entity
	 */
	private void sendMessage(ChatMsgEntity entity) {
		String msg = entity.getMsg();
		// Pictures and voice are wrapped in [IMG] or [voice] tags, with Constants.Url_httpImage
		// and "/" in front when msg has no "http". For example a picture "a.jpg" becomes "[IMG]" +
		// Url_httpImage + "/a.jpg[/IMG]". Other types are sent as stored.
		if("2".equals(entity.getType())){
			if (entity.getMsg().indexOf("http")<0) {
				msg = "[IMG]"+Constants.Url_httpImage +"/"+entity.getMsg()+"[/IMG]";
			} else {
				msg = "[IMG]"+entity.getMsg()+"[/IMG]";
			}
		}else if("3".equals(entity.getType())){
			if (entity.getMsg().indexOf("http")<0) {
				msg = "[voice]"+Constants.Url_httpImage +"/"+entity.getMsg()+"[/voice]";
			} else {
				msg = "[voice]"+entity.getMsg()+"[/voice]";
			}
			
		}
		MessageManager.sendJsonMessage(MessageManager.getTQSTbody(context, configManger.getString("UserId"),entity.getDid(),entity.getS_dwid(),
				entity.getD_dwid(),entity.getType(), msg,entity.getMarkid()));
	}

	/**
	 * Returns the live map, so callers can look up or remove rows that are waiting for a send
	 * result.
	 */
	public Map<String, ViewHolder> getViewTempMap() {
		return viewTempMap;
	}


	/**
	 * Every row is rebuilt on its next getView, which reruns that row's send, upload and read
	 * steps.
	 */
	public void clearViewMap() {
		viewMap.clear();
	}
	
	/**
	 * Built once and reused. It does not take focus, and its background drawable lets a touch
	 * outside close it. Its buttons read the entity from the content view's KeyMsg_tag_entity tag
	 * and do nothing when that tag is missing.
	 */
	protected PopupWindow getPopuptWindow(){
		if(popupWindow==null){
			View popupWindow_view = mInflater.inflate(R.layout.popupwindow_chat_item, null, false);
			popupWindow = new PopupWindow(popupWindow_view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,false);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setOutsideTouchable(true);
			PopupViewHolder viewHolder = new PopupViewHolder();
			viewHolder.popupwidow_delete_btn = (Button)popupWindow_view.findViewById(R.id.popupwidow_delete_btn);
			viewHolder.popupwidow_copy_btn = (Button)popupWindow_view.findViewById(R.id.popupwidow_copy_btn);
			viewHolder.popupwidow_share_btn = (Button)popupWindow_view.findViewById(R.id.popupwidow_share_btn);
			viewHolder.popupwidow_delete_btn.setOnClickListener(new btnClickListener());
			viewHolder.popupwidow_copy_btn.setOnClickListener(new btnClickListener());
			viewHolder.popupwidow_share_btn.setOnClickListener(new btnClickListener());
			popupWindow.getContentView().setTag(R.string.KeyChatAdapter_popup_view, viewHolder);
		}
		return popupWindow;
	}
	
	protected AlertDialogBychuanshao getAlertDialog(ChatMsgEntity entity,List<AlertDialogItemMessage> dialogItemMessages){
		
		// A new dialog, bound to the given entity, is made only when none exists or the last one
		// is closed; while one is showing it is returned as is and the arguments are ignored.
		if (dialogBychuanshao == null || !dialogBychuanshao.isShowing()) {
			dialogBychuanshao = new AlertDialogBychuanshao(context, userName, dialogItemMessages, new onAlertDialogItemListener(entity));
		}
		return dialogBychuanshao;
	}
	
	public static class PopupViewHolder{
		public Button popupwidow_delete_btn,popupwidow_copy_btn,popupwidow_share_btn;
	}
	
	/**
	 * One listener for the item popup buttons, the CRM popup buttons and bubble taps, told apart
	 * by view id.
	 */
	class btnClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.popupwidow_delete_btn:
				if(getPopuptWindow().getContentView().getTag(R.string.KeyMsg_tag_entity)!=null){
					ChatMsgEntity entity = (ChatMsgEntity) getPopuptWindow().getContentView().getTag(R.string.KeyMsg_tag_entity);
					// The database row is removed first; only if that succeeds are all entries
					// with that _id removed from coll and the rows rebuilt.
					if(SqlDbMessage.getInstance(context).delete_message(entity.get_id())){
						Iterator<ChatMsgEntity> iterator = coll.iterator();
						while(iterator.hasNext()){
							ChatMsgEntity entity2 = iterator.next(); 
						    if(entity2.get_id() ==entity.get_id()){ 
						    	iterator.remove(); 
						    } 
						} 
						Filestool.ShowToast(context, "删除成功");
						viewMap.clear();
						notifyDataSetChanged();
						if (getPopuptWindow().isShowing()) {
							getPopuptWindow().dismiss();
						}
					}else{
						Filestool.ShowToast(context, "删除失败");
					}
				}
				break;

			case R.id.popupwidow_copy_btn:
				if(getPopuptWindow().getContentView().getTag(R.string.KeyMsg_tag_entity)!=null){
					ChatMsgEntity entity = (ChatMsgEntity) getPopuptWindow().getContentView().getTag(R.string.KeyMsg_tag_entity);
					Clipboard53Manager.copy(entity.getMsg(), context);
					if (getPopuptWindow().isShowing()) {
						getPopuptWindow().dismiss();
					}
				}
				break;
			case R.id.crm_funct:
				// With crm_on set, the long-pressed text goes to ChatFriend's handler as CRM_MSG;
				// otherwise the CRM dialog is shown.
				if(configManger.getBoolean("crm_on")){
					if (longPressedEntity != null) {
						Message message = new Message();
						message.obj = longPressedEntity.getMsg().toString();
						message.what = ChatFriend.CRM_MSG;
						ChatFriend.getChatHandler().sendMessage(message);
						if (getCrmPopuptWindow().isShowing()) {
							getCrmPopuptWindow().dismiss();
						}
					}
				}else{
					if(!getDialogCrm().isShowing())
						getDialogCrm().show();
				}
				
				
				break;
			case R.id.copy_funct:
				if (longPressedEntity != null) {
					Clipboard53Manager.copy(longPressedEntity.getMsg(), context);
					if (getCrmPopuptWindow().isShowing()) {
						getCrmPopuptWindow().dismiss();
					}
				}
				break;
			case R.id.item_chat_relayout:
				RelativeLayout view = (RelativeLayout)v;
				// The bubble tag holds the path that showMsgByType or showChatPic stored, and the
				// type tag picks the action.
				String path = view.getTag().toString();
				if("3".equals(view.getTag(R.string.KeyChatAdapter_relayout_type))){
					String voicePath = path;
					if(!voicePath.contains(pathvocie))
						voicePath = pathvocie + voicePath;
					ImageView iv = (ImageView) v.findViewById(R.id.item_chatImage_imgv);
					// The Boolean set in showMsgByType on voice rows says which side's animation
					// to play.
					boolean isMe = (Boolean) iv.getTag();
					if(!voicePath.contains(pathvocie))
						voicePath = pathvocie + voicePath;
					// The copy under pathvocie is played first and the raw tag path second; if
					// neither file exists the tap does nothing.
					if(Filestool.isExists(voicePath)){
						MyMediaPlayer.getInitMediaPlayer(iv,isMe,context).ChangePlayState(voicePath);
					}else if(Filestool.isExists(path)){
						MyMediaPlayer.getInitMediaPlayer(iv,isMe,context).ChangePlayState(path);
					}
				}else if("2".equals(view.getTag(R.string.KeyChatAdapter_relayout_type))){
					if (view.getTag() != null) {
						com.galvatro.android53kf.utils.Log.logD(TAG,"显示大图:"+view.getTag().toString());
						Intent startShowPicintent = new Intent(context,ChatFriendShowPic.class);
						startShowPicintent.putExtra("ShowPic", view.getTag().toString());
						context.startActivity(startShowPicintent);
					}
				}else if("1".equals(view.getTag(R.string.KeyChatAdapter_relayout_type))){
					v.requestFocus();
				}
				break;
			default:
				
				break;
			}
		}
		
	}
	
	public Bitmap getBitmap_myhead() {
		return bitmap_myhead;
	}

	public Bitmap getBitmap_userhead() {
		return bitmap_userhead;
	}

	class ResGetHeadimgCallback implements ResGetHelperListening{

		@Override
		public void ResCallback(Object object,ImageView view) {
			if(null!=object && view!=null){
				try{
					Bitmap bitmap = Filestool.getRoundedCornerBitmap((Bitmap)object);
					view.setImageBitmap(Filestool.toRoundBitmap(bitmap));
					if("myhead".equals(view.getTag()))
						bitmap_myhead = bitmap;
					else if("userhead".equals(view.getTag()))
						bitmap_userhead = bitmap;
				}catch(Exception e){
					Log.e(TAG, "ResGetHeadimgCallback "+e.toString());
				}
				
			}
		}
		
	}
	/**
	 * 对话框选项：复制、重发、删除本条、删除所有
	 */
	class onAlertDialogItemListener implements OnItemClickListener{

		private ChatMsgEntity entity;
		public onAlertDialogItemListener(ChatMsgEntity entity){
			this.entity = entity;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position,
				long arg3) {
			try{
				// The chosen action comes from the AlertDialogItemMessage tag on the clicked item
				// view, not from its position.
				AlertDialogItemMessage msg = (AlertDialogItemMessage)view.getTag();
				switch (msg.getType()) {
				case 2:
					Clipboard53Manager.copy(entity.getMsg(), context);
					if(dialogBychuanshao != null && dialogBychuanshao.isShowing())
						dialogBychuanshao.dismiss();
					break;

				// A failed message (issend 3) is deleted first. In every case a new entry with
				// issend 0 and no markid is appended, so sendPendingMessage gives it a new UUID and
				// inserts it. Anything but type "4" is re-queued as type "1".
				case 6:
					if(entity.getIssend() == 3){
						if(SqlDbMessage.getInstance(context).delete_message(entity.get_id())){
							Iterator<ChatMsgEntity> iterator = coll.iterator();
							while(iterator.hasNext()){
								ChatMsgEntity entity2 = iterator.next(); 
							    if(entity2.get_id() ==entity.get_id()){ 
							    	iterator.remove(); 
							    } 
							}
							ChatMsgEntity sendEntity = new ChatMsgEntity();
							sendEntity.setSid(entity.getSid());
							sendEntity.setDid(entity.getDid());
							sendEntity.setTime(System.currentTimeMillis());
							sendEntity.setMsg(entity.getMsg());
							sendEntity.setS_dwid(entity.getS_dwid());
							sendEntity.setD_dwid(entity.getD_dwid());
							if (entity.getType().equals("4")) {
								sendEntity.setType("4");
							} else {
								sendEntity.setType("1");
							}
							sendEntity.setIsread(1);
							sendEntity.setIssend(0);
							coll.add(sendEntity);
							viewMap.clear();
							notifyDataSetChanged();
							if(dialogBychuanshao != null && dialogBychuanshao.isShowing())
								dialogBychuanshao.dismiss();
						}
					}else{
						ChatMsgEntity sendEntity = new ChatMsgEntity();
						sendEntity.setSid(entity.getSid());
						sendEntity.setDid(entity.getDid());
						sendEntity.setTime(System.currentTimeMillis());
						sendEntity.setMsg(entity.getMsg());
						sendEntity.setS_dwid(entity.getS_dwid());
						sendEntity.setD_dwid(entity.getD_dwid());
						if (entity.getType().equals("4")) {
							sendEntity.setType("4");
						} else {
							sendEntity.setType("1");
						}
						sendEntity.setIsread(1);
						sendEntity.setIssend(0);
						coll.add(sendEntity);
						viewMap.clear();
						notifyDataSetChanged();
						if(dialogBychuanshao != null && dialogBychuanshao.isShowing())
							dialogBychuanshao.dismiss();
					}
					break;

				case 1:
					// Same as the popup delete: the database row goes first, then every coll entry
					// with that _id.
					if(SqlDbMessage.getInstance(context).delete_message(entity.get_id())){
						Iterator<ChatMsgEntity> iterator = coll.iterator();
						while(iterator.hasNext()){
							ChatMsgEntity entity2 = iterator.next(); 
						    if(entity2.get_id() ==entity.get_id()){ 
						    	iterator.remove(); 
						    } 
						} 
						Filestool.ShowToast(context, "删除成功");
						viewMap.clear();
						notifyDataSetChanged();
						if(dialogBychuanshao != null && dialogBychuanshao.isShowing())
							dialogBychuanshao.dismiss();
					}else{
						Filestool.ShowToast(context, "删除失败");
					}
					break;
					
				case 3:
					// Deletes all messages between the entity's sid and did and empties coll,
					// including messages from other conversations that coll may hold.
					if(SqlDbMessage.getInstance(context).delete_message_by_userid(entity.getSid(),entity.getDid())){
						coll.clear();
						Filestool.ShowToast(context, "删除成功");
						viewMap.clear();
						notifyDataSetChanged();
						if(dialogBychuanshao != null && dialogBychuanshao.isShowing())
							dialogBychuanshao.dismiss();
					}else{
						Filestool.ShowToast(context, "删除失败");
					}
					break;
				default:
					
					break;
				}
			}catch (Exception e) {
				Log.e(TAG, ""+e.toString());
			}
			
		}
		
	}
	
	
	/**
	 * 长按文字或留言消息 弹出CRM/复制菜单
	 */
	class BtnLongClickListener implements OnLongClickListener{


		@Override
		public boolean onLongClick(View v) {
			switch (v.getId()) {
			case R.id.item_chat_relayout:
			try{
				// Only text ("1") and leave ("4") messages open the CRM popup, and it is not
				// reopened while it is showing.
				longPressedEntity = (ChatMsgEntity) v.getTag(R.string.KeyMsg_tag_entity);
				if(longPressedEntity!=null){
					if("1".equals(longPressedEntity.getType()) || "4".equals(longPressedEntity.getType())){
						if(!getCrmPopuptWindow().isShowing()){
							v.getLocationOnScreen(location);
							// The first getCrmPopuptWindow call in the check above measures the
							// popup, so its size is known here. It is centred above the bubble: a
							// bubble at x 100 and 200 wide with a 120-wide popup gives x = 100 +
							// 100 - 60 = 140.
							getCrmPopuptWindow().showAtLocation(v, Gravity.NO_GRAVITY, location[0] + v.getWidth() / 2 - crmPupopWindowWidth/2, location[1]-crmPupopWindowHeight);
						}	
					}
					
				}
			} catch (Exception e) {
				Log.e(TAG, ""+e.toString());
			}
				// Returning true consumes the long press, so no click on the bubble follows.
				return true;

			default:
				break;
			}
			return false;
		}
		
	}
	
	
	
	// CRM功能
	protected PopupWindow getCrmPopuptWindow() {
		// Built once; it is measured with unspecified specs before its first showing so that
		// BtnLongClickListener can position it.
		if(crmPupopWindow==null){
			View popupWindow_crm_view = mInflater.inflate(R.layout.crm_popup_item, null, false);
			crmPupopWindow = new PopupWindow(popupWindow_crm_view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,false);
			crmPupopWindow.setBackgroundDrawable(new BitmapDrawable());
			crmPupopWindow.setOutsideTouchable(true);
			
			popupWindow_crm_view.measure(0, 0);
			crmPupopWindowWidth = popupWindow_crm_view.getMeasuredWidth();
			crmPupopWindowHeight = popupWindow_crm_view.getMeasuredHeight();
			
			CrmPopupHolder crmPopupHolder = new CrmPopupHolder();
			crmPopupHolder.crm_funct = (Button)popupWindow_crm_view.findViewById(R.id.crm_funct);
			crmPopupHolder.copy_funct = (Button)popupWindow_crm_view.findViewById(R.id.copy_funct);
			crmPopupHolder.crm_funct.setOnClickListener(new btnClickListener());
			crmPopupHolder.copy_funct.setOnClickListener(new btnClickListener());
			
			crmPupopWindow.getContentView().setTag(R.string.KeyChatAdapter_popup_view, crmPopupHolder);
		}
		
		return crmPupopWindow;
	}
	class CrmClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Only the cancel button closes the dialog; the other two post an empty message to
			// ChatFriend's handler and leave it open.
			switch (v.getId()) {
			case R.id.crm_cancel_btn:
				getDialogCrm().dismiss();
				break;
			case R.id.open_crm_now:
				ChatFriend.getChatHandler().sendEmptyMessage(ChatFriend.open_crm_now);
				break;
			case R.id.cosult_crm_info:
				ChatFriend.getChatHandler().sendEmptyMessage(ChatFriend.cosult_crm);
				break;

			default:
				break;
			}
		}

	}
	
	
	static class CrmPopupHolder{
		private Button crm_funct,copy_funct;
	}
	private DialogCrmNo getDialogCrm() {
		// The dialog is created once, but new click listeners are attached to its three buttons on
		// every call.
		if(dialogCrmNo == null){
			dialogCrmNo = new DialogCrmNo(context, R.style.dialog, true);
		}
		dialogCrmNo.getCancelDialog().setOnClickListener(new  CrmClickListener());
		dialogCrmNo.getOpen_crm_now().setOnClickListener(new  CrmClickListener());
		dialogCrmNo.getCosult_crm_info().setOnClickListener(new CrmClickListener());
		return dialogCrmNo;
	}
	/**
	 * Live map, keyed by markid, of the send-timeout timers from startSendTimeout.
	 */
	public HashMap<String, Timer> getTimerHashMap() {
		return timerHashMap;
	}

	/**
	 * Only stores the value; nothing in this adapter reads isLeave when building rows.
	 */
	public void setLeave(int isLeave) {
		this.isLeave = isLeave;
	}

	/**
	 * Live cache keyed by entity _id; clearing it makes getView rebuild those rows.
	 */
	public Map<Integer, View> getViewMap() {
		return viewMap;
	}


}
