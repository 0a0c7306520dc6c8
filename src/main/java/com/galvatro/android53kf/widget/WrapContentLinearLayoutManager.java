/*
 * Passes the orientation and the reverse-layout flag straight to LinearLayoutManager and adds no
 * behaviour of its own.
 */
package com.galvatro.android53kf.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * LinearLayoutManager of the visitor list.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
