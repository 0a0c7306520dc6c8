/*
 * Turns each match of the caller's regex into a picture: the first #digits# inside the match picks
 * the drawable b plus those digits, and matches that can't be resolved stay plain text.
 */
package com.galvatro.android53kf.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the emoji codes {53b#N#} of a text as their pictures (drawable bN).
 */
public class ExpressionUtil {

    private static final Pattern NUMBER = Pattern.compile("#(\\d+)#");

    public static SpannableString getExpressionString(Context context, String text, String regex) {
        SpannableString spannable = new SpannableString(text);
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            // The number is read from the matched text itself, so a regex whose matches hold no
            // #N# part changes nothing.
            Matcher n = NUMBER.matcher(m.group());
            if (!n.find())
                continue;
            int resId = context.getResources().getIdentifier("b" + n.group(1), "drawable",
                    context.getPackageName());
            // getIdentifier gives 0 when the package has no such drawable (e.g. {53b#999#} without
            // b999), so that code stays text.
            if (resId == 0)
                continue;
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            if (bitmap != null)
                spannable.setSpan(new ImageSpan(context, bitmap), m.start(), m.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
