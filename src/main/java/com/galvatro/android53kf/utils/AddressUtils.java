/*
 * Records a visitor's location in ConfigManger under GUEST_IP plus guestId. The bare IP is stored
 * at once on the calling thread; then a background thread asks the lookup service about it. If the
 * reply names a region or a city, the entry is overwritten with the IP, a space and that text. Any
 * failure, such as a network error, a timeout or bad JSON, is only logged and leaves the bare IP
 * in place.
 */
package com.galvatro.android53kf.utils;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Keeps where a visitor is, under the preference "guest_ip"+guestId that the chat's visitor
 * popup shows: the IP at once, then "IP region city" once the location service answers
 * GET IP_INFO_URL?ip= with {"region":..,"city":..}.
 */
public class AddressUtils {

    private static final String IP_INFO_URL = "http://ip.api.vendor.example/getIpInfo";
    private final Context context;
    private final String guestId;

    public AddressUtils(Context context, String guestId) {
        // The application context lets the lookup thread outlive the calling activity without
        // holding on to it.
        this.context = context.getApplicationContext();
        this.guestId = guestId;
    }

    public void getAddresses(final String ip) {
        final ConfigManger config = ConfigManger.getInstance(context);
        // Stored before the lookup, so the popup has something to show even if the lookup is slow
        // or fails.
        config.setString(ConfigManger.GUEST_IP + guestId, ip);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(IP_INFO_URL + "?ip=" + URLEncoder.encode(ip, "UTF-8")).openConnection();
                    // Connecting and reading each give up after 5 s, which lands in the catch.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    in.close();
                    JSONObject json = new JSONObject(out.toString("UTF-8"));
                    String place = json.optString("region") + json.optString("city");
                    // With both parts missing, the bare IP stays.
                    if (place.length() > 0)
                        config.setString(ConfigManger.GUEST_IP + guestId, ip + " " + place);
                } catch (Exception e) {
                    Log.logD("AddressUtils", "getAddresses " + ip + ": " + e.toString());
                } finally {
                    if (conn != null)
                        conn.disconnect();
                }
            }
        }, "addressThread").start();
    }
}
