/*
 * Puts the text on the system clipboard as a plain-text clip labelled "53kf", replacing the clip
 * that was there.
 */
package com.galvatro.android53kf.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class Clipboard53Manager {

    public static void copy(String text, Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("53kf", text));
    }
}
