package com.galvatro.android53kf.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.listener.ListSlipButtonListener;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.widget.SlipButtonBychuanshao;

/**
 * One row per item of the listener: its label and a switch that shows the stored value of the
 * key at the same position. The value is read again on every getView, so notifyDataSetChanged
 * shows a changed setting.
 */
public class ListSlipButtonAdaper extends BaseAdapter {
    private ListSlipButtonListener listener;
    private ConfigManger config;

    public ListSlipButtonAdaper(ListSlipButtonListener listener) {
        this.listener = listener;
        this.config = ConfigManger.getInstance(listener.getActivity());
    }

    @Override
    public int getCount() {
        return listener.getItems().length;
    }

    @Override
    public Object getItem(int position) {
        return listener.getItems()[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(listener.getActivity())
                    .inflate(R.layout.item_list_slipbutton, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.item_list_slipbutton_tv))
                .setText(listener.getItems()[position]);
        SlipButtonBychuanshao slipButton = (SlipButtonBychuanshao) convertView
                .findViewById(R.id.item_list_slipbutton_btn);
        slipButton.updateSwitchState(config.getBool(listener.getKeys()[position]));
        slipButton.setOnSwitchListener(listener, position);
        return convertView;
    }
}
