/*
 * Base activity for the chat screens. On creation it takes the ConfigManger held by the
 * application object, so the application must be a CrashApplication or the cast fails. On every
 * resume it calls canleAllNotification on the Notification53Manager instance. It also handles the
 * hardware volume keys itself, changing the music stream volume one step at a time with the system
 * volume UI shown.
 */
package com.galvatro.android53kf.activity;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.galvatro.android53kf.log.CrashApplication;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Notification53Manager;

public class MainFragmentActivity extends FragmentActivity {

    /**
     * Set in onCreate from the application, so it is null before super.onCreate has run in a
     * subclass.
     */
    protected ConfigManger config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        config = (((CrashApplication)getApplication())).getConfig();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Notification53Manager.getInstance(MainFragmentActivity.this).canleAllNotification();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Read on every key press, including keys that are not volume keys and fall through to the
        // default case.
        int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // The value is currentVolume + 1 as read, with no range check here; returning true
                // stops the system from applying a second step of its own.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume + 1, AudioManager.FLAG_SHOW_UI);
                //已经在代码中进行了处理
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,currentVolume - 1, AudioManager.FLAG_SHOW_UI);
                return true;
            default:
                // Every other key keeps the normal activity handling.
                return super.onKeyDown(keyCode, event);
        }
    }

    public ConfigManger getConfig() {
        return config;
    }
}
