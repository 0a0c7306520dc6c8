/*
 * Runs plain JUnit checks on small helpers. ZLibUtils must round-trip a chat frame's JSON bytes,
 * Filestool's password checks and header padding must count, detect and pad as the tests expect,
 * MD5Util must give the hex digest, and TimerHelper.getTimeYS must return UTC+8 time. The only
 * state the tests touch outside themselves is the JVM default time zone, which the last test swaps
 * and then restores.
 */
package com.galvatro.android53kf.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvatro.android53kf.log.MD5Util;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void mainChannelFramesSurviveCompression() throws Exception {
        // The text mixes multibyte UTF-8 characters with an image tag, so the round trip is tested
        // on more than ASCII.
        byte[] json = "{\"cmd\":\"TQST\",\"msg\":\"你好 [IMG]http://images.example/a.jpg[/IMG]\",\"p_type\":\"1\"}"
                .getBytes("utf-8");
        byte[] frame = ZLibUtils.compress(json);
        // If compress returned its input unchanged, the round-trip assertion below would pass
        // without compressing anything.
        assertFalse(java.util.Arrays.equals(json, frame));
        assertArrayEquals(json, ZLibUtils.decompress(frame));
    }

    /** The rules of ResetPassWord and ModifypwActivity: 6..14 counted, no blanks, letters and digits only. */
    @Test
    public void passwordChecks() {
        assertEquals(6, Filestool.getWordCount("abc123"));
        // Two Chinese characters give four, so the count is weighted and is not the string length.
        assertEquals(4, Filestool.getWordCount("密码"));
        assertTrue(Filestool.isHasKongge("abc 123"));
        // The ideographic space U+3000 counts as a blank too.
        assertTrue(Filestool.isHasKongge("abc\u3000123"));
        assertFalse(Filestool.isHasKongge("abc123"));
        assertTrue(Filestool.isAllWordAndNum("Abc123"));
        assertFalse(Filestool.isAllWordAndNum("abc_123"));
        assertFalse(Filestool.isAllWordAndNum("abc密码"));
        // An empty string fails, so at least one character is required.
        assertFalse(Filestool.isAllWordAndNum(""));
    }

    /** ClientId is "2222" + MD5 in a 36-byte header field; the others are padded to their width. */
    @Test
    public void headerFieldsHaveTheirWidth() throws Exception {
        String md5 = MD5Util.MD5("abc");
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5);
        // 4 + 32 hex digits make exactly 36, so the value comes back unchanged.
        assertEquals("2222" + md5, Filestool.addStringLength("2222" + md5, 36));
        String to = Filestool.addStringLength("12345", 16);
        // The width is counted in UTF-8 bytes, so "12345" gets 11 bytes of padding, which trim
        // removes.
        assertEquals(16, to.getBytes("utf-8").length);
        assertEquals("12345", to.trim());
        // Null still gives a padded value of the full width.
        assertEquals(2, Filestool.addStringLength(null, 2).length());
    }

    /** The blacklist time is Beijing time, also on a device whose zone is already UTC+8. */
    @Test
    public void blacklistTimeIsBeijingTime() {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        try {
            // With the default zone already UTC+8, the helper must not add the offset a second
            // time.
            java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
            java.text.SimpleDateFormat local = new java.text.SimpleDateFormat(TimerHelper.TimeYS);
            String before = local.format(new java.util.Date());
            String time = TimerHelper.getTimeYS();
            String after = local.format(new java.util.Date());
            // The result must fall between readings taken just before and just after the call, so
            // a clock tick during the call does not fail the test.
            assertTrue(time, before.compareTo(time) <= 0 && time.compareTo(after) <= 0);
        } finally {
            // Restores the JVM-wide zone so that later tests in the same run see the original.
            java.util.TimeZone.setDefault(zone);
        }
    }
}
