/*
 * Supplies AdapterView rows from a list of visitor entries, each inflated from vistor_item_layout
 * with its child views cached in a private ViewHolder stored as the row's tag. getView fills the
 * name, the search-type icon, a status label and the check mark. It also sets the force, invite
 * and new_force controls, whose visibility depends on two permission strings read from
 * ConfigManger. Clicks post Messages to fragmentMain_vistors.getHandler() carrying the
 * VistorsEntity itself rather than a position. setListData swaps the backing list, and listData
 * must be non-null for getCount and getView.
 */
package com.kf.visitors.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.kf.visitors.entity.VistorsEntity;
import com.galvatro.android53kf.R;
import com.galvatro.android53kf.activity.fragment.fragmentMain_vistors;
import com.galvatro.android53kf.utils.ConfigManger;

import java.util.List;

public class VistorsViewAdapter extends BaseAdapter {

	/**
	 * Backing list: getItem returns its elements as they are, and getView binds them by index.
	 */
	private List<VistorsEntity> listData;
	private Context context;
	
	public VistorsViewAdapter(List<VistorsEntity> listData, Context context) {
		super();
		this.listData = listData;
		this.context = context;
	}

	/**
	 * Only the reference is replaced; the caller must call notifyDataSetChanged for the
	 * AdapterView to show the new rows.
	 */
	public void setListData(List<VistorsEntity> listData) {
		this.listData = listData;
	}
	@Override
	public int getCount() {
		// listData must not be null.
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	/**
	 * The id is just the row position, so ids shift whenever entries are inserted or removed
	 * before it.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// A null convertView means there is no row to reuse. The row is inflated, each child is
		// looked up once, and the holder is stored as the tag so later calls for reused rows skip
		// findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			// 找到条目上需要填充数据的控件
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.vistor_item_layout, null);
			// 逐一找到控件
			holder.itemVistorsHeadImage = (ImageView) convertView
					.findViewById(R.id.vistor_icon);
			holder.itemVistorsName = (TextView) convertView
					.findViewById(R.id.vistor_name);
			holder.itemCheck = (ImageView) convertView.findViewById(R.id.check);
			holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.invite_and_force);
			holder.itemVistorForce = (TextView) convertView.findViewById(R.id.force_to_talk);
			holder.itemVistorInvite = (TextView) convertView.findViewById(R.id.invite_to_talk);
			holder.itemVistorStatus = (TextView) convertView.findViewById(R.id.vistor_status);
			holder.line = convertView.findViewById(R.id.view1);
			holder.new_force = (TextView) convertView.findViewById(R.id.new_force_to_talk);

			convertView.setTag(holder);
		} else {
			// A reused row brings back the holder that was created when it was first inflated.
			holder = (ViewHolder) convertView.getTag();
		}

		if (holder != null) {
			// 通过获取到的holder找到控件来填充相关数据
			final VistorsEntity entity = listData.get(position);
			holder.itemVistorsName.setText(entity.getVistorsName());
			// 设置每个条目的头像
			setHeadImage(holder,listData.get(position).getSearchType());
			//访客状态设置
			
			if(entity.getStatus()==4){
				
				holder.itemVistorStatus.setText("对话已结束");
				
				if(View.GONE==holder.itemLayout.getVisibility()){
					holder.itemLayout.setVisibility(View.VISIBLE);
				}
				
			}else if(entity.getStatus()==3){
				holder.itemVistorStatus.setText("已拒绝");
				if(View.GONE==holder.itemLayout.getVisibility()){
					
					holder.itemLayout.setVisibility(View.VISIBLE);
				}
				
			}else if (entity.getStatus()==2) {
				
				holder.itemVistorStatus.setText("对话中");
				holder.itemLayout.setVisibility(View.GONE); 
				
			}else if(entity.getStatus()==5){
				
				holder.itemVistorStatus.setText("已邀请");
				
				if(View.GONE==holder.itemLayout.getVisibility()){
					
					holder.itemLayout.setVisibility(View.VISIBLE);
				}
				
			}else if(entity.getStatus()==1||entity.getStatus()==0){
				
				if(View.GONE==holder.itemLayout.getVisibility()){
					
					holder.itemLayout.setVisibility(View.VISIBLE);
				}
				
				holder.itemVistorStatus.setText("浏览中");
			}

					//根据权限动态显示强制，邀请
			if("admin".equals(ConfigManger.getInstance(context).getString("qzdh_permission"))
							&&"admin".equals(ConfigManger.getInstance(context).getString("yqdh_permission"))){

				holder.itemLayout.setVisibility(View.VISIBLE);
				holder.itemVistorForce.setVisibility(View.VISIBLE);
				holder.itemVistorInvite.setVisibility(View.VISIBLE);
				holder.line.setVisibility(View.VISIBLE);

			}else if("1".equals(ConfigManger.getInstance(context).getString("qzdh_permission"))
							&&"1".equals(ConfigManger.getInstance(context).getString("yqdh_permission"))){

				holder.itemLayout.setVisibility(View.VISIBLE);
				holder.itemVistorForce.setVisibility(View.VISIBLE);
				holder.itemVistorInvite.setVisibility(View.VISIBLE);
				holder.line.setVisibility(View.VISIBLE);

			}else if("1".equals(ConfigManger.getInstance(context).getString("qzdh_permission"))){

				holder.itemLayout.setVisibility(View.GONE);
				holder.new_force.setVisibility(View.VISIBLE);

			}else if("1".equals(ConfigManger.getInstance(context).getString("yqdh_permission"))){

				holder.itemVistorForce.setVisibility(View.INVISIBLE);
				holder.line.setVisibility(View.INVISIBLE);
				holder.itemLayout.setVisibility(View.VISIBLE);
				holder.new_force.setVisibility(View.GONE);

			}else{
				holder.itemLayout.setVisibility(View.GONE);
				holder.new_force.setVisibility(View.GONE);
			}

			// This runs after the permission block so that an ongoing conversation hides both
			// control groups in every permission case. For example, status 2 with both keys "1"
			// first shows the layout, then hides it here.
			if(entity.getStatus()==2){
				holder.itemVistorStatus.setText("对话中");
				holder.itemLayout.setVisibility(View.GONE); 
				holder.new_force.setVisibility(View.GONE);
			}
			
			//显示选中标记
			if(entity.isChecked()){
				
				holder.itemCheck.setVisibility(View.VISIBLE);
				
			}else{
				
				holder.itemCheck.setVisibility(View.GONE);
			}
			
			// Each listener captures this call's entity and sends it as msg.obj, so the handler
			// receives the item itself even if the list shifts before the click. msg.what selects
			// forceToTalk, inviteToTalk or vistorInfo.
			holder.itemVistorForce.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					//强制对话
					Message msg=new Message();
					
					msg.what=fragmentMain_vistors.forceToTalk;
					msg.obj = entity;
					fragmentMain_vistors.getHandler().sendMessage(msg);
				}
			});

			// new_force, shown in place of the layout when only the first permission is "1", sends
			// the same forceToTalk message as itemVistorForce.
			holder.new_force.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					//强制对话
					Message msg=new Message();

					msg.what=fragmentMain_vistors.forceToTalk;
					msg.obj = entity;
					fragmentMain_vistors.getHandler().sendMessage(msg);
				}
			});
			
			holder.itemVistorInvite.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					//邀请对话
					Message msg=new Message();
					
					msg.what=fragmentMain_vistors.inviteToTalk;
					msg.obj = entity;
					fragmentMain_vistors.getHandler().sendMessage(msg);
				}
			});
			
			holder.itemVistorsHeadImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					//点击头像
					Message msg=fragmentMain_vistors.getHandler().obtainMessage();
					msg.what=fragmentMain_vistors.vistorInfo;
					msg.obj = entity;

					fragmentMain_vistors.getHandler().sendMessage(msg);
				}
			});

		}

		// Returns the new or reused row, now filled for this position.
		return convertView;
	}
	
	/**
	 * Plain holder of a row's child views, filled once when the row is inflated and kept as its
	 * tag.
	 */
	private static class ViewHolder {
		private ImageView itemVistorsHeadImage;
		private TextView itemVistorsName;
		private ImageView itemCheck;
		private RelativeLayout itemLayout;
		private TextView itemVistorForce;
		private TextView itemVistorInvite;
		private TextView itemVistorStatus;
		private View line;
		private TextView new_force;
	}

	@SuppressLint("NewApi")
	private void setHeadImage(ViewHolder holder, String searchType) {

		int id = 0;
		if ("Google".equalsIgnoreCase(searchType)) {
			id = R.drawable.icon_google;
			
		} else if ("Yahoo".equalsIgnoreCase(searchType)) {
			id = R.drawable.icon_yahoo;
			
		} else if ("Sina".equalsIgnoreCase(searchType)) {
			id = R.drawable.icon_sina;
			
		} else if ("Sogou".equalsIgnoreCase(searchType)) {
			id = R.drawable.icon_sogou;
			
		} else if ("163".equalsIgnoreCase(searchType)) {
			id = R.drawable.icon_163;
			
		} else if ("Lycos".equalsIgnoreCase(searchType)) {
			id = R.drawable.kf_head_icon;
			
		} else if ("Aol".equalsIgnoreCase(searchType)) {
			id = R.drawable.kf_head_icon;
			
		} else if ("3721".equalsIgnoreCase(searchType)) {
			id = R.drawable.kf_head_icon;
			
		} else if ("Search".equalsIgnoreCase(searchType)) {
			id = R.drawable.kf_head_icon;
			
		} else if ("Soso".equalsIgnoreCase(searchType)) {
			id = R.drawable.icon_sogou;
			
		} else if ("Zhongsou".equalsIgnoreCase(searchType)) {
			id = R.drawable.kf_head_icon;
			
		} else if ("Alexa".equalsIgnoreCase(searchType)) {
			id = R.drawable.kf_head_icon;
			
		} else if ("Bing".equalsIgnoreCase(searchType)) {
			id = R.drawable.icon_bing;
			
		} else if ("Yisou".equalsIgnoreCase(searchType)) {
			id = R.drawable.kf_head_icon;
			
		} else if ("Baidu".equalsIgnoreCase(searchType)) {
			id = R.drawable.icon_baidu;
			
		} else if ("MSN".equalsIgnoreCase(searchType)) {
			id = R.drawable.kf_head_icon;
			
		} else if ("Tom".equalsIgnoreCase(searchType)) {
			id = R.drawable.kf_head_icon;
			
		} else if ("360".equalsIgnoreCase(searchType)) {
			id = R.drawable.icon_360;
			
		} else {
			id = R.drawable.kf_head_icon;
		}
				
		Glide.with(context).load(id).centerCrop().into(holder.itemVistorsHeadImage);
	}
}
