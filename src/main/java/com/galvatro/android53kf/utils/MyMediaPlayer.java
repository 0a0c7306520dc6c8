package com.galvatro.android53kf.utils;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.widget.ImageView;

/**
 * Plays one voice message at a time. Tapping the message that plays stops it; tapping another
 * one switches to it. While a message plays, the animation of its icon (if it has one) runs;
 * the icon itself tells own (isMe) and received messages apart.
 */
public class MyMediaPlayer {

    private static MyMediaPlayer myMediaPlayer;
    private MediaPlayer mediaPlayer;
    private ImageView imageView;
    private String playingPath;

    public static synchronized MyMediaPlayer getInitMediaPlayer(ImageView imageView, boolean isMe, Context context) {
        if (myMediaPlayer == null)
            myMediaPlayer = new MyMediaPlayer();
        if (myMediaPlayer.imageView != imageView)
            myMediaPlayer.stop();
        myMediaPlayer.imageView = imageView;
        return myMediaPlayer;
    }

    public void ChangePlayState(String path) {
        if (path.equals(playingPath)) {
            stop();
            return;
        }
        stop();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stop();
                }
            });
            mediaPlayer.prepare();
            mediaPlayer.start();
            playingPath = path;
            animate(true);
        } catch (Exception e) {
            android.util.Log.e("MyMediaPlayer", "ChangePlayState: " + e.toString());
            stop();
        }
    }

    private void stop() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // not started
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playingPath = null;
        animate(false);
    }

    private void animate(boolean on) {
        if (imageView == null)
            return;
        Drawable d = imageView.getBackground();
        if (d instanceof AnimationDrawable) {
            AnimationDrawable anim = (AnimationDrawable) d;
            if (on) {
                anim.start();
            } else {
                anim.stop();
                anim.selectDrawable(0);
            }
        }
    }
}
