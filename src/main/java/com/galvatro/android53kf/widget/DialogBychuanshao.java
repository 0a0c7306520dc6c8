package com.galvatro.android53kf.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galvatro.android53kf.R;

/**
 * Choice and progress dialogs. type 1: progress with a message. type 10: take a photo, pick from
 * the album, cancel. type 20: male, female (the current one highlighted), cancel. The three
 * buttons report to OnClickListener.onBtn01Click/onBtn02Click/onBtn03Click.
 */
public class DialogBychuanshao extends Dialog implements View.OnClickListener {

    public interface OnClickListener {
        void onBtn01Click();

        void onBtn02Click();

        void onBtn03Click();
    }

    private OnClickListener onClickListener;

    public DialogBychuanshao(Context context, int theme, int type, boolean cancelable) {
        this(context, theme, type, cancelable, null, null);
    }

    /** sex: the text now shown for the user's sex, 男 or 女. */
    public DialogBychuanshao(Context context, int theme, int type, boolean cancelable, String sex) {
        this(context, theme, type, cancelable, sex, null);
    }

    public DialogBychuanshao(Context context, int theme, int type, String msg, boolean cancelable) {
        this(context, theme, type, cancelable, null, msg);
    }

    private DialogBychuanshao(Context context, int theme, int type, boolean cancelable, String sex, String msg) {
        super(context, theme);
        setCancelable(cancelable);
        if (type == 1) {
            setContentView(R.layout.dialog_progress_bychuanshao);
            ((TextView) findViewById(R.id.dialog_progress_bychuanshao_tv))
                    .setText(msg != null ? msg : "请稍候...");
            return;
        }
        setContentView(R.layout.dialog_bychuanshao);
        Button btn01 = (Button) findViewById(R.id.dialog_bychuanshao_btn01);
        Button btn02 = (Button) findViewById(R.id.dialog_bychuanshao_btn02);
        btn01.setOnClickListener(this);
        btn02.setOnClickListener(this);
        findViewById(R.id.dialog_bychuanshao_btn03).setOnClickListener(this);
        if (type == 20) {
            btn01.setText("男");
            btn02.setText("女");
            int current = context.getResources().getColor(R.color.widget_accent);
            if ("男".equals(sex)) {
                btn01.setTextColor(current);
            } else if ("女".equals(sex)) {
                btn02.setTextColor(current);
            }
        } else {
            btn01.setText("拍照");
            btn02.setText("从相册选择");
        }
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setOnClickLintener(OnClickListener listener) {
        this.onClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (onClickListener == null) {
            dismiss();
            return;
        }
        switch (v.getId()) {
            case R.id.dialog_bychuanshao_btn01:
                onClickListener.onBtn01Click();
                break;
            case R.id.dialog_bychuanshao_btn02:
                onClickListener.onBtn02Click();
                break;
            default:
                onClickListener.onBtn03Click();
                break;
        }
    }
}
