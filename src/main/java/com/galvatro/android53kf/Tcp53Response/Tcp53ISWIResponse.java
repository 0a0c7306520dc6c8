/*
 * Holds the fields of an ISWI hand-over notice, all of them Strings except swidatas. Each field
 * has only a setter and there are no getters, so values go in one by one and come out only through
 * reflection. The field names stand for the keys as they are, btoid6d and swhtype included.
 */
package com.galvatro.android53kf.Tcp53Response;

import java.util.List;
import java.util.Map;

/**
 * ISWI 转入对话的信息
 */
public class Tcp53ISWIResponse {
    private String btoid6d;
    private String frompage;
    private String guestid;
    private String linkid;
    private String tempid;
    private String guestname;
    private String guestip;
    private String guestipinfo;
    private String talkpage;
    private String keyword;
    private String outworkername;
    private String swhtype;
    /**
     * swidatas is a list of untyped key-value maps, so each value keeps whatever Object type the
     * filler gives it and must be cast when read.
     */
    private List<Map<String, Object>> swidatas;

    public void setBtoid6d(String btoid6d) {
        this.btoid6d = btoid6d;
    }

    public void setFrompage(String frompage) {
        this.frompage = frompage;
    }

    public void setGuestid(String guestid) {
        this.guestid = guestid;
    }

    public void setLinkid(String linkid) {
        this.linkid = linkid;
    }

    public void setTempid(String tempid) {
        this.tempid = tempid;
    }

    public void setGuestname(String guestname) {
        this.guestname = guestname;
    }

    public void setGuestip(String guestip) {
        this.guestip = guestip;
    }

    public void setGuestipinfo(String guestipinfo) {
        this.guestipinfo = guestipinfo;
    }

    public void setTalkpage(String talkpage) {
        this.talkpage = talkpage;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setOutworkername(String outworkername) {
        this.outworkername = outworkername;
    }

    public void setSwhtype(String swhtype) {
        this.swhtype = swhtype;
    }

    public void setSwidatas(List<Map<String, Object>> swidatas) {
        this.swidatas = swidatas;
    }
}
