/*
 * Shows contact search results as list rows. Each row has a nickname, with the user id appended if
 * absent, whose matches of the search text are drawn red. It also has a head image chosen from a
 * stored per-user source name. getView builds each row once per position through InitDataView and
 * keeps it in viewMap, reusing it only while the entity's head-image value equals a tag on the
 * cached image view. Membership in Tcp53MinaIoChatDisposeHandler.getLeaveList picks setHeadImage
 * or setHeadImageLeave, which differ in their generic icon. Bitmaps handed to
 * ResGetHeadimgCallback are rounded, shown and recorded in bitmaps.
 */
package com.galvatro.android53kf.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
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
import com.galvatro.android53kf.Tcp53Service.Tcp53MinaIoChatDisposeHandler;
import com.galvatro.android53kf.entities.HeadimgBitmap;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.utils.ResGetHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchContactAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private ArrayList<String> leaveList = new ArrayList<String>();
	private Map<String, Integer> statusMap = new HashMap<String, Integer>();
	private List<TalkFriendEntity> talkFriendList;
	/**
	 * Static, so it holds the Handler of the most recently constructed adapter, and getHandler
	 * returns that one.
	 */
	private static Handler handler = null;
	/**
	 * Filled only by ResGetHeadimgCallback. Each entry is keyed by the image view's plain tag and
	 * holds the rounded bitmap.
	 */
	private Map<String,HeadimgBitmap> bitmaps = new HashMap<String,HeadimgBitmap>();
	private static SearchContactAdapter talkFriendAdapter;
	/**
	 * Row cache keyed by list position, not by entity. After the list changes, clearViewMaps drops
	 * it so stale rows are not returned.
	 */
	private Map<Integer,View> viewMap = new HashMap<Integer,View>();
	/**
	 * Search text passed to highlight for every row's name.
	 */
	private String target = "";
	private static final String TAG = "SearchContactAdapter";

	public  SearchContactAdapter(Context context,List<TalkFriendEntity> talkFriendEntityList,String target){
		this.context = context;
		talkFriendList = talkFriendEntityList;
		this.target = target;
		mInflater = LayoutInflater.from(context);
		// new Handler() binds to the calling thread's Looper, so the constructor must run on a
		// thread that has one, such as the main thread. Otherwise it throws.
		handler = new Handler();
	}

	public static Handler getHandler() {
		return handler;
	}

	/**
	 * Returns text with every case-insensitive match of target coloured red. For example,
	 * "Tom(1001)" with target "to" colours "To". target is compiled as a regular expression, so
	 * '.' or '(' keep their regex meaning. An invalid pattern makes Pattern.compile throw
	 * PatternSyntaxException.
	 */
	public static SpannableStringBuilder highlight(String text, String target) {  
		SpannableStringBuilder spannable = new SpannableStringBuilder(text);  
		CharacterStyle span = null;  

		Pattern p = Pattern.compile(target, Pattern.CASE_INSENSITIVE);  
		Matcher m = p.matcher(text);  
		// A new span object per match is needed because setting an already attached span again
		// only moves it.
		while (m.find()) {  
			span = new ForegroundColorSpan(Color.RED);// 需要重复！  
			spannable.setSpan(span, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		}  
		return spannable;  
	}  

	public  List<TalkFriendEntity> getTalkFriendList() {
		return talkFriendList;
	}

	/**
	 * Only swaps the list reference, and cached rows in viewMap still belong to their positions.
	 */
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

	static class ViewHolder {
		public ImageView item_list_talk_headimg_imv;
		public TextView item_list_talk_name_tv;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		TalkFriendEntity mTalkFriendEntity = talkFriendList.get(position);
		// Reuse needs three things: a cached row, a non-null head-image value, and that value
		// equal to the KeyUserHeadimg_tag tag on the cached image view. If any check fails, the
		// row is rebuilt.
		if(viewMap.containsKey(position) && mTalkFriendEntity.getHeadimg() != null 
				&& mTalkFriendEntity.getHeadimg().equals(viewMap.get(position).findViewById(R.id.item_list_talk_headimg_imv).getTag(R.string.KeyUserHeadimg_tag))){
			view = viewMap.get(position);
		}else{
			// Inflating with a null parent builds a fresh row. Storing it below replaces any older
			// cached row at this position.
			view = mInflater.inflate(R.layout.search_contact_layout, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.item_list_talk_headimg_imv = (ImageView)view.findViewById(R.id.item_list_talk_headimg_imv);
			viewHolder.item_list_talk_name_tv = (TextView)view.findViewById(R.id.item_list_talk_name_tv);
			InitDataView(mTalkFriendEntity,viewHolder);
			viewMap.put(position, view);
		}
		return view;
	}
	
	/**
	 * Fills one row's name and head image. The image is left as inflated when getLeaveList returns
	 * null.
	 */
	private void InitDataView(TalkFriendEntity mTalkFriendEntity, ViewHolder viewHolder) {
		String nickname = mTalkFriendEntity.getNickname();
		String mUserid = mTalkFriendEntity.getUserid();
		// Appends the id only when the nickname lacks it. For example, "Tom" with id "1001"
		// becomes "Tom(1001)", while "Tom(1001)" stays unchanged.
		if(!nickname.contains(mUserid)){
			nickname += "("+mUserid+")";
		}
		viewHolder.item_list_talk_name_tv.setText(highlight(nickname, target));
		ConfigManger configManger = ConfigManger.getInstance(context);
		// Re-read for every row, so each row uses the list as it is at that moment.
		leaveList =Tcp53MinaIoChatDisposeHandler.getLeaveList();
		if(leaveList != null ){
			if(leaveList.contains(mUserid)){
				// The stored source name is kept under "search" plus the user id. A non-empty
				// value picks a source icon through setHeadImage.
				String source=configManger.getString("search"+mUserid);
				if(!"".equals(source))
					setHeadImage(viewHolder.item_list_talk_headimg_imv,source);
				else{
					// With no stored source, the bundled icon is converted to a bitmap and rounded
					// before display.
					Drawable drawable = context.getResources().getDrawable(R.drawable.kf_head_icon);
					
					Bitmap bitmap=Filestool.drawableToBitmap(drawable);
					bitmap=Filestool.toRoundBitmap(bitmap);
					viewHolder.item_list_talk_headimg_imv.setImageBitmap(bitmap);
				}
			}else{
				// Users not in the list take the same lookup, but through setHeadImageLeave and
				// with the leave icon as the fallback.
				String source=configManger.getString("search"+mUserid);
				if(!"".equals(source))
					setHeadImageLeave(viewHolder.item_list_talk_headimg_imv,source);
				else{
					Drawable drawable = context.getResources().getDrawable(R.drawable.talk_icon_leave);
					Bitmap bitmap=Filestool.drawableToBitmap(drawable);
					bitmap=Filestool.toRoundBitmap(bitmap);
					viewHolder.item_list_talk_headimg_imv.setImageBitmap(bitmap);
				}
			}
		}
	}

	public Map<String, HeadimgBitmap> getBitmaps() {
		return bitmaps;
	}
	/**
	 * Must be called after the list contents change, because cached rows are looked up by position
	 * alone.
	 */
	public void clearViewMaps(){
		viewMap.clear();
	}
	/**
	 * Rounds the corners of a delivered bitmap, shows it, and records it. A null bitmap or view is
	 * ignored.
	 */
	class ResGetHeadimgCallback implements ResGetHelper.ResGetHelperListening {
		@Override
		public void ResCallback(Object mBitmap, ImageView mImageView) {
			if (mBitmap != null) {
				if (mImageView != null) {
					try {
						Bitmap bitmap = Filestool
								.getRoundedCornerBitmap((Bitmap) mBitmap);
						mImageView.setImageBitmap(bitmap);                       
						// Any exception here, such as a missing tag making toString fail, is
						// logged. The image set just before it stays in place.
						HeadimgBitmap headimgBitmap = new HeadimgBitmap(mImageView.getTag(R.string.KeyUserHeadimg_tag).toString(), bitmap);
						bitmaps.put(mImageView.getTag().toString(), headimgBitmap);
					} catch (Exception e) {
						Log.e(TAG, "ResGetHeadimgCallback "+e.toString());
					}
				}
			}
		}
	}
	
	/**
	 * Maps source to an icon with case-insensitive exact matches, checked in order. Google, Yahoo,
	 * Sina, Sogou, 163, Bing, Baidu and 360 get their own icons, and Soso shares the Sogou icon.
	 * Every other name, listed or unknown, gets kf_head_icon. Unlike the fallback in InitDataView,
	 * the result is not rounded.
	 */
	@SuppressLint("NewApi")
	private void setHeadImage(View item_list_talk_headimg_imv,
			String source) {
		int resourse;
		Drawable drawable;
		if ("Google".equalsIgnoreCase(source)) {
			resourse = R.drawable.icon_google;
			drawable = context.getResources().getDrawable(R.drawable.icon_google);
		} else if ("Yahoo".equalsIgnoreCase(source)) {
			resourse = R.drawable.icon_yahoo;
			drawable = context.getResources().getDrawable(R.drawable.icon_yahoo);
		} else if ("Sina".equalsIgnoreCase(source)) {
			resourse = R.drawable.icon_sina;
			drawable = context.getResources().getDrawable(R.drawable.icon_sina);
		} else if ("Sogou".equalsIgnoreCase(source)) {
			resourse = R.drawable.icon_sogou;
			drawable = context.getResources().getDrawable(R.drawable.icon_sogou);
		}
		else if ("163".equalsIgnoreCase(source)) {
			resourse = R.drawable.icon_163;
			drawable = context.getResources().getDrawable(R.drawable.icon_163);
		}
		else if ("Lycos".equalsIgnoreCase(source)) {
			resourse = R.drawable.kf_head_icon;
			drawable = context.getResources().getDrawable(R.drawable.kf_head_icon);
		}
		else if ("Aol".equalsIgnoreCase(source)) {
			resourse = R.drawable.kf_head_icon;
			drawable = context.getResources().getDrawable(R.drawable.kf_head_icon);
		}
		else if ("3721".equalsIgnoreCase(source)) {
			resourse = R.drawable.kf_head_icon;
			drawable = context.getResources().getDrawable(R.drawable.kf_head_icon);
		}
		else if ("Search".equalsIgnoreCase(source)) {
			resourse = R.drawable.kf_head_icon;
			drawable = context.getResources().getDrawable(R.drawable.kf_head_icon);
		}
		else if ("Soso".equalsIgnoreCase(source)) {
			resourse = R.drawable.icon_sogou;
			drawable = context.getResources().getDrawable(R.drawable.icon_sogou);
		}
		else if ("Zhongsou".equalsIgnoreCase(source)) {
			resourse = R.drawable.kf_head_icon;
			drawable = context.getResources().getDrawable(R.drawable.kf_head_icon);
		}
		else if ("Alexa".equalsIgnoreCase(source)) {
			resourse = R.drawable.kf_head_icon;
			drawable = context.getResources().getDrawable(R.drawable.kf_head_icon);
		}
		else if ("Bing".equalsIgnoreCase(source)) {
			resourse = R.drawable.icon_bing;
			drawable = context.getResources().getDrawable(R.drawable.icon_bing);
		}
		else if ("Yisou".equalsIgnoreCase(source)) {
			resourse = R.drawable.kf_head_icon;
			drawable = context.getResources().getDrawable(R.drawable.kf_head_icon);
		}
		else if ("Baidu".equalsIgnoreCase(source)) {
			resourse = R.drawable.icon_baidu;
			drawable = context.getResources().getDrawable(R.drawable.icon_baidu);
		}
		else if ("MSN".equalsIgnoreCase(source)) {
			resourse = R.drawable.kf_head_icon;
			drawable = context.getResources().getDrawable(R.drawable.kf_head_icon);
		}
		else if ("Tom".equalsIgnoreCase(source)) {
			resourse = R.drawable.kf_head_icon;
			drawable = context.getResources().getDrawable(R.drawable.kf_head_icon);
		}
		else if ("360".equalsIgnoreCase(source)) {
			resourse = R.drawable.icon_360;
			drawable = context.getResources().getDrawable(R.drawable.icon_360);
		}
		else {
			resourse = R.drawable.kf_head_icon;
			drawable = context.getResources().getDrawable(R.drawable.kf_head_icon);
		}
		
		// Glide loads the chosen resource id with a centre crop into the view. The view argument
		// must be an ImageView, or the cast throws.
		Glide.with(context).load(resourse).centerCrop().into((ImageView)item_list_talk_headimg_imv);
	}

	/**
	 * Same lookup and order as setHeadImage, with the same branded icons. The unbranded and
	 * unknown names fall back to talk_icon_leave instead of kf_head_icon.
	 */
	@SuppressLint("NewApi")
	private void setHeadImageLeave(View item_list_talk_headimg_imv,
			String source) {
		int resourse;
		Drawable drawable;
		if ("Google".equalsIgnoreCase(source)) {
			resourse = R.drawable.icon_google;
			drawable = context.getResources().getDrawable(R.drawable.icon_google);
		} else if ("Yahoo".equalsIgnoreCase(source)) {
			resourse = R.drawable.icon_yahoo;
			drawable = context.getResources().getDrawable(R.drawable.icon_yahoo);
		} else if ("Sina".equalsIgnoreCase(source)) {
			resourse = R.drawable.icon_sina;
			drawable = context.getResources().getDrawable(R.drawable.icon_sina);
		} else if ("Sogou".equalsIgnoreCase(source)) {
			resourse = R.drawable.icon_sogou;
			drawable = context.getResources().getDrawable(R.drawable.icon_sogou);
		}
		else if ("163".equalsIgnoreCase(source)) {
			resourse = R.drawable.icon_163;
			drawable = context.getResources().getDrawable(R.drawable.icon_163);
		}
		else if ("Lycos".equalsIgnoreCase(source)) {
			resourse = R.drawable.talk_icon_leave;
			drawable = context.getResources().getDrawable(R.drawable.talk_icon_leave);
		}
		else if ("Aol".equalsIgnoreCase(source)) {
			resourse = R.drawable.talk_icon_leave;
			drawable = context.getResources().getDrawable(R.drawable.talk_icon_leave);
		}
		else if ("3721".equalsIgnoreCase(source)) {
			resourse = R.drawable.talk_icon_leave;
			drawable = context.getResources().getDrawable(R.drawable.talk_icon_leave);
		}
		else if ("Search".equalsIgnoreCase(source)) {
			resourse = R.drawable.talk_icon_leave;
			drawable = context.getResources().getDrawable(R.drawable.talk_icon_leave);
		}
		else if ("Soso".equalsIgnoreCase(source)) {
			resourse = R.drawable.icon_sogou;
			drawable = context.getResources().getDrawable(R.drawable.icon_sogou);
		}
		else if ("Zhongsou".equalsIgnoreCase(source)) {
			resourse = R.drawable.talk_icon_leave;
			drawable = context.getResources().getDrawable(R.drawable.talk_icon_leave);
		}
		else if ("Alexa".equalsIgnoreCase(source)) {
			resourse = R.drawable.talk_icon_leave;
			drawable = context.getResources().getDrawable(R.drawable.talk_icon_leave);
		}
		else if ("Bing".equalsIgnoreCase(source)) {
			resourse = R.drawable.icon_bing;
			drawable = context.getResources().getDrawable(R.drawable.icon_bing);
		}
		else if ("Yisou".equalsIgnoreCase(source)) {
			resourse = R.drawable.talk_icon_leave;
			drawable = context.getResources().getDrawable(R.drawable.talk_icon_leave);
		}
		else if ("Baidu".equalsIgnoreCase(source)) {
			resourse = R.drawable.icon_baidu;
			drawable = context.getResources().getDrawable(R.drawable.icon_baidu);
		}
		else if ("MSN".equalsIgnoreCase(source)) {
			resourse = R.drawable.talk_icon_leave;
			drawable = context.getResources().getDrawable(R.drawable.talk_icon_leave);
		}
		else if ("Tom".equalsIgnoreCase(source)) {
			resourse = R.drawable.talk_icon_leave;
			drawable = context.getResources().getDrawable(R.drawable.talk_icon_leave);
		}
		else if ("360".equalsIgnoreCase(source)) {
			resourse = R.drawable.icon_360;
			drawable = context.getResources().getDrawable(R.drawable.icon_360);
		}
		else {
			resourse = R.drawable.talk_icon_leave;
			drawable = context.getResources().getDrawable(R.drawable.talk_icon_leave);
		}
		
		// Loaded through Glide with a centre crop, like setHeadImage.
		Glide.with(context).load(resourse).centerCrop().into((ImageView)item_list_talk_headimg_imv);
	}	

}
