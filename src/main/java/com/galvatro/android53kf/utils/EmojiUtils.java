package com.galvatro.android53kf.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's own emoji are written {53b#N#}, N from 1; the recent list keeps N-1.
 */
public class EmojiUtils {

    private static final Pattern EMOJI = Pattern.compile("\\{53b#(\\d+)#\\}");

    public static boolean containsEmoji(String text) {
        return text != null && EMOJI.matcher(text).find();
    }

    /**
     * The position (N-1) of the first emoji in text, -1 when there is none.
     */
    public static int EmojiPos(String text) {
        if (text == null)
            return -1;
        Matcher m = EMOJI.matcher(text);
        return m.find() ? Integer.parseInt(m.group(1)) - 1 : -1;
    }
}
