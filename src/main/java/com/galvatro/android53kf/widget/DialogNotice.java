package com.galvatro.android53kf.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.galvatro.android53kf.R;

/**
 * Title, message and two buttons (ids dialog_btn01 and dialog_btn02); the caller sets the button
 * texts and listeners.
 */
public class DialogNotice extends Dialog {
    private TextView title, content;
    private Button btn01, btn02;

    /** type is the layout variant; every caller passes 100, the two-button notice. */
    public DialogNotice(Context context, int theme, int type, boolean cancelable) {
        super(context, theme);
        setContentView(R.layout.dialog_notice);
        setCancelable(cancelable);
        title = (TextView) findViewById(R.id.dialog_notice_title);
        content = (TextView) findViewById(R.id.dialog_notice_content);
        btn01 = (Button) findViewById(R.id.dialog_btn01);
        btn02 = (Button) findViewById(R.id.dialog_btn02);
    }

    public void setTitlText(String text) {
        title.setText(text);
    }

    public void setContentText(String text) {
        content.setText(text);
    }

    public Button getBtn01() {
        return btn01;
    }

    public Button getBtn02() {
        return btn02;
    }
}
