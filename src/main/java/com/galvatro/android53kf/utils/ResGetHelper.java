package com.galvatro.android53kf.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Fetches head images in the background and hands the Bitmap (null on failure) with its view to
 * a listener on the main thread. A name without "http" is taken from the image host.
 */
public class ResGetHelper {

    private static final String TAG = "ResGetHelper";
    private static final String IMAGE_HOST = Constants.Url_httpImage + "/";
    private ResGetHelperListening listening;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ResGetHelper(Context context) {
    }

    public void setListening(ResGetHelperListening listening) {
        this.listening = listening;
    }

    /** Like getAsynHeadimg, with the listener given to setListening. */
    public void getHeadimg(String url, ImageView view) {
        getAsynHeadimg(url, view, listening);
    }

    public void getAsynHeadimg(final String url, final ImageView view, final ResGetHelperListening listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = Filestool.getBitmapByURL(url.startsWith("http") ? url : IMAGE_HOST + url);
                } catch (Exception e) {
                    android.util.Log.e(TAG, "getAsynHeadimg " + url + ": " + e.toString());
                }
                final Bitmap result = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.ResCallback(result, view);
                    }
                });
            }
        }, "resGetThread").start();
    }

    public interface ResGetHelperListening {
        void ResCallback(Object bitmap, ImageView v);
    }
}
