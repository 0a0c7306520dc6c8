/*
 * Backs ChatTransfer's expandable list of agent groups and keeps a single child selection. Each
 * group row shows its map's key as the name, and each child row shows its workername value with a
 * check mark when selected. As the list's child click listener, it records the tapped group and
 * child positions and redraws the list. The caller reads the choice through the two getters.
 */
package com.galvatro.android53kf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galvatro.android53kf.R;

import java.util.List;
import java.util.Map;

/**
 * Agent groups (and the robot group) of ChatTransfer. Each group map holds one key, the group
 * name; a child map holds "workername". A tap on a child selects it; -1 means nothing selected.
 */
public class TransferAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener {
	private LayoutInflater mInflater;
	private List<Map<String, Object>> groups;
	private List<List<Map<String, Object>>> children;
	/**
	 * Both fields start at -1 and change together, only in onChildClick.
	 */
	private int selectedgroup = -1;
	private int selectedchild = -1;

	public TransferAdapter(Context context, List<Map<String, Object>> groups,
			List<List<Map<String, Object>>> children) {
		this.mInflater = LayoutInflater.from(context);
		this.groups = groups;
		this.children = children;
	}

	/**
	 * With no tap yet, both getters return -1.
	 */
	public int getSelectedgroup() {
		return selectedgroup;
	}

	public int getSelectedchild() {
		return selectedchild;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The children list must hold one inner list per group, in the same order as groups.
		return children.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// The ids are positions, so they are not stable across data changes.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: mInflater.inflate(R.layout.item_transfer_group, parent, false);
		// The name is the last key iterated; a one-key map gives that key, and an empty map gives
		// the empty string.
		String name = "";
		for (String key : groups.get(groupPosition).keySet()) {
			name = key;
		}
		((TextView) view.findViewById(R.id.transfer_group_name)).setText(name);
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: mInflater.inflate(R.layout.item_transfer_child, parent, false);
		((TextView) view.findViewById(R.id.transfer_child_name)).setText(
				String.valueOf(children.get(groupPosition).get(childPosition).get("workername")));
		// Only the pair matching both selected positions shows the check.
		boolean selected = groupPosition == selectedgroup && childPosition == selectedchild;
		// INVISIBLE still keeps the check's space, so names stay aligned across rows.
		view.findViewById(R.id.transfer_child_check).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		// A new tap replaces the earlier selection.
		selectedgroup = groupPosition;
		selectedchild = childPosition;
		// Redraws every visible row, which moves the check mark to the new child.
		notifyDataSetChanged();
		// Returning true marks the click as handled.
		return true;
	}
}
