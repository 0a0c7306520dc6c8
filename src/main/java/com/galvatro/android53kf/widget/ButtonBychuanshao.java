/*
 * A RelativeLayout that wraps an inflated item layout holding a label and a content TextView,
 * filled from the chuanshao styleable attributes. Only the two-argument constructor, which is the
 * one used when the view is inflated from XML, reads the attributes and inflates the child. After
 * the other constructors, getText and setText have no views to use.
 */
package com.galvatro.android53kf.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.utils.Log;

public class ButtonBychuanshao extends RelativeLayout {
    private TextView item_buttonbychuanshao_before_tv, item_buttonbychuanshao_tv;
    private static final String TAG = "ButtonBychuanshao";
    private String before_tv;
    private String centre_tv;
    private View child;
    /**
     * Label width in pixels from the layout attribute; -1 means none was given.
     */
    private int label_width;

    public ButtonBychuanshao(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
    }

    public ButtonBychuanshao(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.chuanshao);
        before_tv = ta.getString(R.styleable.chuanshao_cs00_text);
        centre_tv = ta.getString(R.styleable.chuanshao_cs04_centreText);
        // getLayoutDimension returns -1 for match_parent and -2 for wrap_content. match_parent is
        // therefore treated the same as unset, while wrap_content is applied.
        label_width = ta.getLayoutDimension(R.styleable.chuanshao_cs07_labelWidth, -1);
        ta.recycle();
        this.child = LayoutInflater.from(context).inflate(
                R.layout.item_buttonbychuanshao, null);
        FindView();
        this.addView(child);
    }

    public ButtonBychuanshao(Context context) {
        super(context);
    }

    private void FindView() {
        if (child != null) {
            item_buttonbychuanshao_before_tv = (TextView) child
                    .findViewById(R.id.item_buttonbychuanshao_before_tv);
            item_buttonbychuanshao_tv = (TextView) child
                    .findViewById(R.id.item_buttonbychuanshao_tv);
            item_buttonbychuanshao_before_tv.setText(before_tv);
            item_buttonbychuanshao_tv.setText(centre_tv);

            Log.logD(TAG, "layout_with:" + label_width);
            // Only a given width replaces the label's layout width; otherwise the item layout's
            // own width stays.
            if (label_width != -1) {
                ViewGroup.LayoutParams lp = item_buttonbychuanshao_before_tv.getLayoutParams();
                lp.width = label_width;
                item_buttonbychuanshao_before_tv.setLayoutParams(lp);
                item_buttonbychuanshao_before_tv.requestLayout();
            }

        } else {
            Log.logD(TAG, "View: " + child);
        }
    }

    /**
     * Returns the content text, not the label.
     */
    public String getText() {
        return item_buttonbychuanshao_tv.getText().toString();
    }

    public void setText(String msg) {
        item_buttonbychuanshao_tv.setText(msg);
    }

}
