package com.kf.visitors.activity;

import android.os.Handler;

import com.kf.visitors.entity.VistorsEntity;

/**
 * WebVistorsActivity's "by depth" tab: the same list as WebVistorsFargmentTime, sorted by the
 * number of pages each visitor has seen. Same handler codes.
 */
public class WebVistorsFargmentCount extends WebVistorsFargmentTime {

    private static Handler handler;

    public static Handler getHandler() {
        if (handler == null) {
            handler = new Handler();
        }
        return handler;
    }

    @Override
    protected void setHandler(Handler h) {
        handler = h;
    }

    @Override
    protected int compare(VistorsEntity a, VistorsEntity b) {
        return a.getPageCount() - b.getPageCount();
    }
}
