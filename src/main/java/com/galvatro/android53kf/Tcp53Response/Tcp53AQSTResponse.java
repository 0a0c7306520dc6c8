/*
 * Models a send receipt whose only top-level member is detail, which holds the confirmation time
 * as a long and the markid. Detail is an inner, non-static class, so each instance belongs to an
 * enclosing Tcp53AQSTResponse, and getDetail returns null until a detail is set.
 */
package com.galvatro.android53kf.Tcp53Response;

/**
 * 已发送消息的回执：markid 为消息标识，time 为确认时间（毫秒）
 */
public class Tcp53AQSTResponse {
    private Detail detail;

    public Detail getDetail() {
        return detail;
    }

    public void setDetail(Detail detail) {
        this.detail = detail;
    }

    public class Detail {
        private long time;
        private String markid;

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public String getMarkid() {
            return markid;
        }

        public void setMarkid(String markid) {
            this.markid = markid;
        }
    }
}
