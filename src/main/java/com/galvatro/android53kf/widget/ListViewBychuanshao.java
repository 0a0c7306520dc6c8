package com.galvatro.android53kf.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that measures all of its rows, so it can sit inside a ScrollView at full height.
 */
public class ListViewBychuanshao extends ListView {

    public ListViewBychuanshao(Context context) {
        super(context);
    }

    public ListViewBychuanshao(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewBychuanshao(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
