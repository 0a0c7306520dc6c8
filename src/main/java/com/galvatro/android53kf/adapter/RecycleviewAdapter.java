/*
 * Binds a list of group names into tab views for a RecyclerView. Taps and long presses on a tab go
 * to an optional listener with the tab's current adapter position. The names list is held by
 * reference, so changes need a notify call to show.
 */
package com.galvatro.android53kf.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvatro.android53kf.R;

import java.util.List;

/**
 * Horizontal tabs with the names of the other quick-phrase groups.
 */
public class RecycleviewAdapter extends RecyclerView.Adapter<RecycleviewAdapter.ViewHolder> {
	private LayoutInflater mInflater;
	private List<String> names;
	/**
	 * Null until set; taps before that are ignored, and long presses are still consumed.
	 */
	private OnItemClickLitener onItemClickLitener;

	public interface OnItemClickLitener {
		void onItemClick(View view, int position);

		void onItemLongClick(View view, int position);
	}

	public RecycleviewAdapter(Context context, List<String> names) {
		this.mInflater = LayoutInflater.from(context);
		this.names = names;
	}

	public void setOnItemClickLitener(OnItemClickLitener onItemClickLitener) {
		this.onItemClickLitener = onItemClickLitener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(mInflater.inflate(R.layout.item_phrase_group, parent, false));
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		// Listeners are set again on every bind, replacing those of the row's earlier item.
		holder.name.setText(names.get(position));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onItemClickLitener != null) {
					// getAdapterPosition reads the position at tap time, so it stays right after
					// items move, and it is -1 while a layout update is pending.
					onItemClickLitener.onItemClick(v, holder.getAdapterPosition());
				}
			}
		});
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (onItemClickLitener != null) {
					onItemClickLitener.onItemLongClick(v, holder.getAdapterPosition());
				}
				// Returning true consumes the long press, so no click follows it.
				return true;
			}
		});
	}

	@Override
	public int getItemCount() {
		return names.size();
	}

	/**
	 * Caches the name view once per holder, so binding skips the lookup.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		TextView name;

		ViewHolder(View itemView) {
			super(itemView);
			name = (TextView) itemView.findViewById(R.id.phrase_group_tv);
		}
	}
}
