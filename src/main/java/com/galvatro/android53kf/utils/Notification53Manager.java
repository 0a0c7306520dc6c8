package com.galvatro.android53kf.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.galvatro.android53kf.R;

import java.io.File;

/**
 * The app's notifications. The kind "talk" or "vistor" picks the settings: notion_voice and
 * notion_shock (notion_vistor_voice, notion_vistor_shock for visitors) turn the sound and the
 * vibration off when set, and notification_sound_name (notification_vistor_sound_name) names the
 * sound file under Constants.sPath_notify_voice; without that file the system sound plays.
 */
public class Notification53Manager {

    private static final String CHANNEL_ID = "53kf_messages";
    private static final long[] VIBRATE = {0, 300, 200, 300};

    private static Notification53Manager instance;
    private Context context;
    private NotificationManager manager;

    private Notification53Manager(Context context) {
        this.context = context.getApplicationContext();
        manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel is silent: this class plays the sound and vibration per the settings.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
    }

    public static synchronized Notification53Manager getInstance(Context context) {
        if (instance == null)
            instance = new Notification53Manager(context);
        return instance;
    }

    /** Posts a notification that opens intent, with the sound and vibration of kind. */
    public void sendNotification(Intent intent, String ticker, String title, String text, int id, String kind) {
        manager.notify(id, build(intent, ticker, title, text, id));
        alert(kind);
    }

    /** Posts a notification quietly (the app's "running" notice). */
    public void showNotification(Intent intent, String ticker, String title, String text, int id) {
        manager.notify(id, build(intent, ticker, title, text, id));
    }

    /** The sound and vibration of a chat message, without a notification. */
    public void sendNotificationWithNoIntent() {
        alert("talk");
    }

    public void cancel(int id) {
        manager.cancel(id);
    }

    public void canleAllNotification() {
        manager.cancelAll();
    }

    private Notification build(Intent intent, String ticker, String title, String text, int id) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pending = PendingIntent.getActivity(context, id, intent, flags);
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notify_small_icon)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .build();
    }

    private void alert(String kind) {
        ConfigManger config = ConfigManger.getInstance(context);
        boolean vistor = "vistor".equals(kind);
        if (!config.getBool(vistor ? ConfigManger.NOTION_VISTOR_VOICE : ConfigManger.NOTION_VOICE)) {
            Ringtone ringtone = RingtoneManager.getRingtone(context, soundUri(kind));
            if (ringtone != null)
                ringtone.play();
        }
        if (!config.getBool(vistor ? ConfigManger.NOTION_VISTOR_SHOCK : ConfigManger.NOTION_SHOCK)) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null)
                vibrator.vibrate(VIBRATE, -1);
        }
    }

    private Uri soundUri(String kind) {
        String name = ConfigManger.getInstance(context).getString("vistor".equals(kind)
                ? ConfigManger.notification_vistor_sound_name : ConfigManger.notification_sound_name);
        File file = new File(Filestool.getSDPath() + File.separator + Constants.sPath_notify_voice + name);
        if (name.length() > 0 && file.exists())
            return Uri.fromFile(file);
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }
}
