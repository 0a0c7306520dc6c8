/*
 * Formats a Date as yyyy-MM-dd HH:mm:ss; each call builds its own SimpleDateFormat, so no
 * formatter state is shared between calls.
 */
package com.galvatro.android53kf.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /** yyyy-MM-dd HH:mm:ss */
    public static String formateDateToString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date);
    }
}
