/*
 * Binds a list of visitor entries into RecyclerView rows, each inflated from vistor_item_layout
 * and held in a ViewHolder that caches its child views. For each row, onBindViewHolder sets the
 * name, an icon chosen from the entry's search type, a status label and the check mark. It also
 * decides which of the force, invite and new_force controls show, using two permission strings
 * read from ConfigManger. Button and icon clicks do no work here: they post a Message carrying the
 * row position to the handler returned by fragmentMain_vistors.getHandler(). setData swaps the
 * backing list, and datas must be non-null whenever the view asks for a count or a binding.
 */
package com.kf.visitors.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.kf.visitors.entity.VistorsEntity;
import com.galvatro.android53kf.R;
import com.galvatro.android53kf.activity.fragment.fragmentMain_vistors;
import com.galvatro.android53kf.utils.ConfigManger;

import java.util.List;

public class VistorRecycleAdapter extends RecyclerView.Adapter<VistorRecycleAdapter.ViewHolder> {
	
	/**
	 * Backing list read by getItemCount and onBindViewHolder; setData replaces it whole rather
	 * than editing it.
	 */
	public List<VistorsEntity> datas = null;
	public Context context;
	
	public VistorRecycleAdapter(Context c,List<VistorsEntity> data){
		
		// The caller's list reference is kept as given, so changes the caller makes to that list
		// show once the adapter is told to refresh.
		Log.i("----访客adapt",data+"");
		this.datas=data;
		this.context=c;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		
		// The parent is passed so the row gets its layout params, but attachToRoot is false
		// because RecyclerView attaches the row itself.
		View view= LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.vistor_item_layout, viewGroup, false);
		
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {

		// A position past the end of datas leaves the holder untouched, still showing whatever it
		// showed before it was recycled.
		if(position<datas.size()){
			
			//对访客进行描述设置
			final VistorsEntity entity =datas.get(position);
			
			holder.itemVistorsName.setText(entity.getVistorsName());
			
			//头像设置
			setHeadImage(holder,datas.get(position).getSearchType());
			
			// Status codes map to labels: 4 ended, 3 refused, 2 in conversation, 5 invited, 0 or 1
			// browsing. Any other code keeps the label of a recycled holder. Only the label from
			// this chain lasts, because each branch of the permission block below sets itemLayout
			// again.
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
			// This runs after the permission block so that an ongoing conversation hides the
			// controls whatever the permissions. For example, status 2 with both keys "admin"
			// first shows the layout, then loses it here.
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
			
			//强制对话
			holder.itemVistorForce.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Message msg=new Message();
					
					msg.what=fragmentMain_vistors.forceToTalk;
					msg.obj = position;
					fragmentMain_vistors.getHandler().sendMessage(msg);
				}
			});

			//强制对话
			holder.new_force.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Message msg=new Message();

					msg.what=fragmentMain_vistors.forceToTalk;
					msg.obj = position;
					fragmentMain_vistors.getHandler().sendMessage(msg);
				}
			});

			//邀请对话
			holder.itemVistorInvite.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Message msg=new Message();
					
					msg.what=fragmentMain_vistors.inviteToTalk;
					msg.obj=position;
					fragmentMain_vistors.getHandler().sendMessage(msg);
				}
			});
			
			//点击头像
			holder.itemVistorsHeadImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Unlike the other clicks, this takes a pooled Message from the handler
					// itself; either way the message lands in that handler's queue.
					Message msg=fragmentMain_vistors.getHandler().obtainMessage();
					msg.what=fragmentMain_vistors.vistorInfo;
					msg.obj=position;

					fragmentMain_vistors.getHandler().sendMessage(msg);
				}
			});
			
		}
	}

	@Override
	public int getItemCount() {
		
		// Throws if datas is null, so neither the constructor nor setData may be given a null
		// list.
		Log.i("----datasize"+"", datas.size()+"");
		
		return datas.size();
	}
	
	
	/**
	 * Each child view is looked up once per inflated row, so rebinding only sets values.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		
		public ImageView itemVistorsHeadImage;
		public TextView itemVistorsName;
		public ImageView itemCheck;
		public RelativeLayout itemLayout;
		public TextView itemVistorForce;
		public TextView itemVistorInvite;
		public TextView itemVistorStatus;
		public View line;
		public TextView new_force;

		public ViewHolder(View view) {
			super(view);

			itemVistorsHeadImage = (ImageView) view.findViewById(R.id.vistor_icon);
			itemVistorsName = (TextView) view.findViewById(R.id.vistor_name);
			itemCheck = (ImageView) view.findViewById(R.id.check);
			itemLayout = (RelativeLayout) view.findViewById(R.id.invite_and_force);
			itemVistorForce = (TextView) view.findViewById(R.id.force_to_talk);
			itemVistorInvite = (TextView) view.findViewById(R.id.invite_to_talk);
			itemVistorStatus = (TextView) view.findViewById(R.id.vistor_status);
			line = view.findViewById(R.id.view1);
			new_force = (TextView) view.findViewById(R.id.new_force_to_talk);
			
		}
	}
	
	@SuppressLint("NewApi")
	private void setHeadImage(ViewHolder holder,String searchType){
		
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
	
	public void setData(List<VistorsEntity> dataList){
		
		// Logs the old list's size before replacing it. Nothing is notified here, so the caller
		// must call a method such as notifyDataSetChanged for the rows to redraw.
		Log.i("----新增加的datasize"+"", datas.size()+"");
		datas=dataList;
	}
}
