package com.galvatro.android53kf.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * On/off switch of the settings lists. A tap flips it and tells the listener, with the row
 * position it was attached with; updateSwitchState only shows a state and tells no one.
 */
public class SlipButtonBychuanshao extends TextView implements View.OnClickListener {

    public interface OnSwitchListener {
        void onSwitched(boolean on, View buttonView, int position);
    }

    private boolean switchOn;
    private OnSwitchListener onSwitchListener;
    private int position;

    public SlipButtonBychuanshao(Context context) {
        this(context, null);
    }

    public SlipButtonBychuanshao(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        updateSwitchState(false);
    }

    public void setOnSwitchListener(OnSwitchListener listener, int position) {
        this.onSwitchListener = listener;
        this.position = position;
    }

    public void updateSwitchState(boolean on) {
        switchOn = on;
        setSelected(on);
        setText(on ? "开" : "关");
    }

    @Override
    public void onClick(View v) {
        updateSwitchState(!switchOn);
        if (onSwitchListener != null) {
            onSwitchListener.onSwitched(switchOn, this, position);
        }
    }
}
