package com.galvatro.android53kf.utils;

import android.os.Handler;
import android.os.Looper;

import com.galvatro.android53kf.Tcp53Response.Tcp53SQSTResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the pictures and voice clips of received chat messages.
 */
public class DownResHelper {

    private static final String TAG = "DownResHelper";
    private static DownResHelper downResHelper;
    private downResCallBackLinstener backLinstener;

    public static synchronized DownResHelper getInitDownResHelper() {
        if (downResHelper == null)
            downResHelper = new DownResHelper();
        return downResHelper;
    }

    public void setBackLinstener(downResCallBackLinstener backLinstener) {
        this.backLinstener = backLinstener;
    }

    /**
     * Fetches the medium of the message in the background (type "2" picture, "3" voice) to the
     * place the chat list looks for it: Constants.path_pic or path_vocie plus the message's
     * tagged part, e.g. "[IMG]images.example/a.jpg". Then the listener set last gets
     * (reqCode, message) or (reqCode, "fail") on the main thread, where text messages are saved.
     */
    public void downFile(final int reqCode, final Tcp53SQSTResponse message) {
        final downResCallBackLinstener linstener = backLinstener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object result = message;
                try {
                    boolean voice = "3".equals(message.getType());
                    String key = mediaPart(message.getMsg(), voice ? "[voice]" : "[IMG]");
                    if (key.contains(".."))
                        throw new IOException("bad media name " + key);
                    File saveFile = Filestool.mkfile((voice ? Constants.path_vocie : Constants.path_pic) + key);
                    downloadUpdateFile(key, saveFile);
                } catch (Exception e) {
                    android.util.Log.e(TAG, "downFile: " + e.toString());
                    result = "fail";
                }
                final Object done = result;
                if (linstener != null)
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            linstener.downResCallback(reqCode, done);
                        }
                    });
            }
        }, "downResThread").start();
    }

    /**
     * Blocking download of url (the chat's tags and a missing "http://" are allowed) into dest.
     */
    public void downloadUpdateFile(String url, File dest) throws Exception {
        String address = url.replaceAll("\\[/?(IMG|voice)\\]", "").trim();
        if (!address.startsWith("http://") && !address.startsWith("https://"))
            address = "http://" + address;
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + address);
            InputStream is = conn.getInputStream();
            try {
                Filestool.writeStream(is, dest);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            dest.delete();
            throw e;
        } finally {
            conn.disconnect();
        }
    }

    /** The part of the message that holds the tag, as the chat list picks it. */
    private static String mediaPart(String msg, String tag) {
        if (msg.contains("\r\n"))
            msg = msg.split("\r\n")[1];
        for (String part : msg.split(",")) {
            if (part.contains(tag))
                return part.replace("http://", "");
        }
        return msg.replace("http://", "");
    }

    public interface downResCallBackLinstener {
        void downResCallback(int requset, Object object);
    }
}
