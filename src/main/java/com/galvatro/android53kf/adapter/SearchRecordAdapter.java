package com.galvatro.android53kf.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.Entities.TalkFriendEntity;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.Tcp53Service.Tcp53MinaIoChatDisposeHandler;
import com.galvatro.android53kf.entities.HeadimgBitmap;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.ExpressionUtil;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.utils.ResGetHelper;
import com.galvatro.android53kf.utils.TimerHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * List adapter for search results, and with a null target (TalkFriendAdapter) for the
 * conversation list with unread badges. Each row is built once per position and kept in viewMap;
 * convertView is never used, so scrolling returns the cached row instead of rebinding a recycled
 * one.
 */
public class SearchRecordAdapter extends BaseAdapter {
	private static final String TAG = "TalkFriendAdapter";
	private List<TalkFriendEntity> talkFriendList;
	private LayoutInflater mInflater;
	private Context context;
	/**
	 * Static, so every new adapter replaces it and getHandler returns the Handler of the most
	 * recently constructed instance.
	 */
	private static Handler handler;
	private ArrayList<String> leaveList = new ArrayList<String>();
	private Map<String, HeadimgBitmap> bitmaps = new HashMap<String, HeadimgBitmap>();
	private Map<Integer, View> viewMap = new HashMap<Integer, View>();
	private static SearchRecordAdapter talkFriendAdapter;
	private String target;

	public SearchRecordAdapter(Context context, List<TalkFriendEntity> talkFriendEntityList,String target) {
		this.context = context;
		this.talkFriendList = talkFriendEntityList;
		this.target = target;

		mInflater = LayoutInflater.from(context);
		handler = new Handler();
	}

	public static Handler getHandler() {
		return handler;
	}

	/**
	 * Pattern.quote makes the target match literally, so characters such as '.' or '+' in a search
	 * term are not treated as regex. Matching ignores case: "Hello hello" with target "hello" gets
	 * red spans at 0-5 and 6-11.
	 */
	public static SpannableStringBuilder highlight(String text, String target) {  
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);  
        CharacterStyle span = null;  
          
        Pattern p = Pattern.compile(Pattern.quote(target),Pattern.CASE_INSENSITIVE);  
        Matcher m = p.matcher(text);  
        while (m.find()) {  
            // A new span object is needed for every match, because calling setSpan again with the
            // same object moves that span instead of adding another one.
            span = new ForegroundColorSpan(Color.RED);// 需要重复！  
            spannable.setSpan(span, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
        }  
        return spannable;  
    }

	public List<TalkFriendEntity> getTalkFriendList() {
		return this.talkFriendList;
	}

	public void setTalkFriendList(List<TalkFriendEntity> talkFriendList) {
		this.talkFriendList = talkFriendList;
	}

	@Override
	public int getCount() {
		return talkFriendList.size();
	}

	@Override
	public Object getItem(int position) {
		return talkFriendList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder viewHolder = null;
		final TalkFriendEntity entity = talkFriendList.get(position);

		// A cached row is reused only when the head-image tag on its image view equals the
		// entity's headimg. When headimg is null, or the cache has no row for this position, a new
		// row is always inflated.
		if (viewMap.containsKey(position)
				&& entity.getHeadimg() != null
				&& entity.getHeadimg().equals(
						viewMap.get(position)
								.findViewById(R.id.item_list_talk_headimg_imv)
								.getTag(R.string.KeyUserHeadimg_tag))) {
			view = viewMap.get(position);
		} else {
			view = mInflater.inflate(
					R.layout.item_list_talkwithfriend_new_layout, null);
			viewHolder = new ViewHolder();
			viewHolder.item_list_talk_headimg_imv = (ImageView) view
					.findViewById(R.id.item_list_talk_headimg_imv);
			viewHolder.item_list_talk_name_tv = (TextView) view
					.findViewById(R.id.item_list_talk_name_tv);
			viewHolder.item_list_talk_last_tv = (TextView) view
					.findViewById(R.id.item_list_talk_last_tv);
			viewHolder.item_list_talk_time_tv = (TextView) view
					.findViewById(R.id.item_list_talk_time_tv);
			viewHolder.item_list_talk_newmessagenum_imv = (TextView) view
					.findViewById(R.id.item_list_talk_newmessagenum_imv);
			viewHolder.item_list_talk_newmessagenum_imv
					.setVisibility(View.GONE);
			InitDataView(entity, viewHolder);
			if (target == null) {
				caleNotReadNum(entity, viewHolder.item_list_talk_newmessagenum_imv);
			}
			viewMap.put(position, view);
		}

		return view;
	}



	// 初始化条目试图的数据
	private void InitDataView(final TalkFriendEntity entity,
			final ViewHolder viewHolder) {

		// Re-read on every bind, so the icons follow the latest leave list. If it is null, the
		// head image is not set at all.
		leaveList = Tcp53MinaIoChatDisposeHandler.getLeaveList();
		// 设置昵称
		viewHolder.item_list_talk_name_tv
				.setText(entity.getNickname().length() > 12 ? entity
						.getNickname().substring(0, 12) + "..." : entity
						.getNickname());
		// 加载最后一条消息
		if ("1".equals(entity.getType())) {
			// Lines carrying the "条相关记录" summary, and every line of the conversation list (no
			// target), are shown without highlighting.
			if (target != null && !entity.getMsg().contains("条相关记录")) {
				  viewHolder.item_list_talk_last_tv.setText(highlight(entity.getMsg(), target)); 
			}else{
				viewHolder.item_list_talk_last_tv
				.setText(entity.getMsg());
			}
		} else if ("3".equals(entity.getType())) {
			viewHolder.item_list_talk_last_tv.setText("[语音]");
		} else if ("2".equals(entity.getType())) {
			viewHolder.item_list_talk_last_tv.setText("[图片]");
		} else if ("4".equals(entity.getType())) {
			// 表情
			SpannableString spannableString = ExpressionUtil
					.getExpressionString(context, entity.getMsg(),
							"\\{53b\\#[1-7][0-9]\\#\\}|\\{53b\\#[1-9]\\#\\}|\\{53b\\#73\\#\\}");
			viewHolder.item_list_talk_last_tv.setText(spannableString);
		}
		// The time must be a numeric string. Long.valueOf throws NumberFormatException otherwise,
		// which aborts the bind.
		TimerHelper.getInstance(context).setTimeViewdate(
				Long.valueOf(entity.getTime()),
				viewHolder.item_list_talk_time_tv);

		final String userid = entity.getUserid();
		final ConfigManger configManger = ConfigManger.getInstance(context);

		Drawable drawable = null;
		Bitmap bitmap = null;
		if (leaveList != null) {
			// Users in the leave list get the regular icon set; all others get the leave icon set.
			// The key "search"+userid holds a search-source name.
			if (leaveList.contains(userid)) {
				// A null value is not equal to "", so it also takes this branch, and setHeadImage
				// then falls through to the default icon.
				if (!"".equals(configManger.getString("search"
						+ userid))) {
					setHeadImage(viewHolder.item_list_talk_headimg_imv,
							configManger.getString("search" + userid));
				} else {
					drawable = context.getResources().getDrawable(
							R.drawable.kf_head_icon);
					bitmap = Filestool.drawableToBitmap(drawable);
					bitmap = Filestool.toRoundBitmap(bitmap);
					viewHolder.item_list_talk_headimg_imv.setImageBitmap(bitmap);
				}
		
			} else {
				if (!"".equals(configManger.getString("search"
						+ userid))) {
					setHeadImageLeave(viewHolder.item_list_talk_headimg_imv,
							configManger.getString("search" + userid));
				} else {
					drawable = context.getResources().getDrawable(
							R.drawable.talk_icon_leave);
					bitmap = Filestool.drawableToBitmap(drawable);
					bitmap = Filestool.toRoundBitmap(bitmap);
					viewHolder.item_list_talk_headimg_imv.setImageBitmap(bitmap);
				}
			}
		}
	}

	/**
	 * 0 hides the view and 1 shows it. Any other value leaves visibility unchanged.
	 */
	private void isMyStartFriend(TalkFriendEntity entity, View v) {
		switch (entity.getIsStartFriend()) {
		case 0:
			v.setVisibility(View.INVISIBLE);
			break;
		case 1:
			v.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * Maps a search-source name, ignoring case, to an icon. Only resid reaches Glide; the
	 * getDrawable results are discarded. Unknown or null names get kf_head_icon. Keep the branches
	 * in step with setHeadImageLeave.
	 */
	@SuppressLint("NewApi")
	private void setHeadImage(View view, String type) {
		int resid = 0;
		if ("Google".equalsIgnoreCase(type)) {
			resid = R.drawable.icon_google;
		} else if ("Yahoo".equalsIgnoreCase(type)) {
			resid = R.drawable.icon_yahoo;
		} else if ("Sina".equalsIgnoreCase(type)) {
			resid = R.drawable.icon_sina;
		} else if ("Sogou".equalsIgnoreCase(type)) {
			resid = R.drawable.icon_sogou;
		} else if ("163".equalsIgnoreCase(type)) {
			resid = R.drawable.icon_163;
		} else if ("Lycos".equalsIgnoreCase(type)) {
			resid = R.drawable.kf_head_icon;
		} else if ("Aol".equalsIgnoreCase(type)) {
			resid = R.drawable.kf_head_icon;
		} else if ("3721".equalsIgnoreCase(type)) {
			resid = R.drawable.kf_head_icon;
		} else if ("Search".equalsIgnoreCase(type)) {
			resid = R.drawable.kf_head_icon;
		} else if ("Soso".equalsIgnoreCase(type)) {
			resid = R.drawable.icon_sogou;
		} else if ("Zhongsou".equalsIgnoreCase(type)) {
			resid = R.drawable.kf_head_icon;
		} else if ("Alexa".equalsIgnoreCase(type)) {
			resid = R.drawable.kf_head_icon;
		} else if ("Bing".equalsIgnoreCase(type)) {
			resid = R.drawable.icon_bing;
		} else if ("Yisou".equalsIgnoreCase(type)) {
			resid = R.drawable.kf_head_icon;
		} else if ("Baidu".equalsIgnoreCase(type)) {
			resid = R.drawable.icon_baidu;
		} else if ("MSN".equalsIgnoreCase(type)) {
			resid = R.drawable.kf_head_icon;
		} else if ("Tom".equalsIgnoreCase(type)) {
			resid = R.drawable.kf_head_icon;
		} else if ("360".equalsIgnoreCase(type)) {
			resid = R.drawable.icon_360;
		} else {
			resid = R.drawable.kf_head_icon;
		}

		// The view passed in must be an ImageView, or this cast throws.
		Glide.with(context).load(resid).centerCrop()
		.into((ImageView) view);
	}

	/**
	 * Same mapping as setHeadImage, except that entries without their own icon, and the fallback,
	 * use talk_icon_leave.
	 */
	@SuppressLint("NewApi")
	private void setHeadImageLeave(View view, String type) {
		int resid = 0;
		if ("Google".equalsIgnoreCase(type)) {
			resid = R.drawable.icon_google;
		} else if ("Yahoo".equalsIgnoreCase(type)) {
			resid = R.drawable.icon_yahoo;
		} else if ("Sina".equalsIgnoreCase(type)) {
			resid = R.drawable.icon_sina;
		} else if ("Sogou".equalsIgnoreCase(type)) {
			resid = R.drawable.icon_sogou;
		} else if ("163".equalsIgnoreCase(type)) {
			resid = R.drawable.icon_163;
		} else if ("Lycos".equalsIgnoreCase(type)) {
			resid = R.drawable.talk_icon_leave;
		} else if ("Aol".equalsIgnoreCase(type)) {
			resid = R.drawable.talk_icon_leave;
		} else if ("3721".equalsIgnoreCase(type)) {
			resid = R.drawable.talk_icon_leave;
		} else if ("Search".equalsIgnoreCase(type)) {
			resid = R.drawable.talk_icon_leave;
		} else if ("Soso".equalsIgnoreCase(type)) {
			resid = R.drawable.icon_sogou;
		} else if ("Zhongsou".equalsIgnoreCase(type)) {
			resid = R.drawable.talk_icon_leave;
		} else if ("Alexa".equalsIgnoreCase(type)) {
			resid = R.drawable.talk_icon_leave;
		} else if ("Bing".equalsIgnoreCase(type)) {
			resid = R.drawable.icon_bing;
		} else if ("Yisou".equalsIgnoreCase(type)) {
			resid = R.drawable.talk_icon_leave;
		} else if ("Baidu".equalsIgnoreCase(type)) {
			resid = R.drawable.icon_baidu;
		} else if ("MSN".equalsIgnoreCase(type)) {
			resid = R.drawable.talk_icon_leave;
		} else if ("Tom".equalsIgnoreCase(type)) {
			resid = R.drawable.talk_icon_leave;
		} else if ("360".equalsIgnoreCase(type)) {
			resid = R.drawable.icon_360;
		} else {
			resid = R.drawable.talk_icon_leave;
		}
		Glide.with(context).load(resid).centerCrop()
		.into((ImageView) view);
	}

	public Map<String, HeadimgBitmap> getBitmaps() {
		return bitmaps;
	}

	static class ViewHolder {
		public ImageView item_list_talk_headimg_imv;
		public TextView item_list_talk_name_tv;
		public TextView item_list_talk_last_tv;
		public TextView item_list_talk_time_tv;
		public TextView item_list_talk_newmessagenum_imv;
	}

	/**
	 * Rows are cached by position, so after the list is replaced this must be called. Otherwise a
	 * cached row whose headimg tag still matches is shown for the new entity.
	 */
	public void clearViewMaps() {
		viewMap.clear();
	}

	/**
	 * 统计未读消息条数，并显示到列表上
	 */
	private void caleNotReadNum(final TalkFriendEntity entity,
			final TextView textView) {
		// The query runs off the UI thread. setNotread is therefore called on the entity from the
		// background thread.
		new AsyncTask<String, Integer, Integer>() {
			@Override
			protected Integer doInBackground(String... params) {
				// 这里是以传递过来的用户id为主key去计读出消息
				int notReadNum = SqlDbMethod.getInstance(context)
						.selectNotReadMessageNum(
								params[0],
								ConfigManger.getInstance(context).getString(
										"UserId"));
				entity.setNotread(notReadNum);
				return notReadNum;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// 0 hides the badge and 1 to 99 show the number. Anything else, including negative
				// counts, shows "99+".
				if (result == 0) {
					textView.setVisibility(View.GONE);
				} else if (result < 10 && result > 0) {
					textView.setVisibility(View.VISIBLE);
					textView.setBackgroundResource(R.drawable.unread_bg);
					textView.setText(String.valueOf(result));
				} else if (result < 100 && result > 9) {
					textView.setVisibility(View.VISIBLE);
					textView.setBackgroundResource(R.drawable.unread_bg);
					textView.setText(String.valueOf(result));
				} else {
					textView.setVisibility(View.VISIBLE);
					textView.setBackgroundResource(R.drawable.unread_bg);
					textView.setText("99+");
				}
			}

		}.execute(entity.getUserid());
	}

	class ResGetHeadimgCallback implements ResGetHelper.ResGetHelperListening {

		@Override
		public void ResCallback(Object object, ImageView view) {
			if (object != null && view != null) {
				try {
					Bitmap bitmap = Filestool
							.getRoundedCornerBitmap((Bitmap) object);
					view.setImageBitmap(bitmap);
					HeadimgBitmap headimgBitmap = new HeadimgBitmap(view
							.getTag(R.string.KeyUserHeadimg_tag).toString(),
							bitmap);
					// The map key is the view's plain tag, while HeadimgBitmap stores the
					// KeyUserHeadimg_tag value. A missing tag throws and is only logged.
					bitmaps.put(view.getTag().toString(), headimgBitmap);
				} catch (Exception e) {
					Log.e(TAG, "ResGetHeadimgCallback " + e.toString());
				}

			}
		}
	}
}
