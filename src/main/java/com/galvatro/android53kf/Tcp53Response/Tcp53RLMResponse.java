/*
 * Models a message-reply receipt whose details hold the markid and a time in milliseconds; the key
 * is details, plural, unlike detail in the other replies.
 */
package com.galvatro.android53kf.Tcp53Response;

/**
 * 留言回复的回执：{"cmd":"RLM","details":{"markid":"...","time":毫秒}}
 */
public class Tcp53RLMResponse {
    private Details details;

    public Details getDetails() {
        return details;
    }

    public static class Details {
        private String markid;
        private long time;

        public String getMarkid() {
            return markid;
        }

        public long getTime() {
            return time;
        }
    }
}
