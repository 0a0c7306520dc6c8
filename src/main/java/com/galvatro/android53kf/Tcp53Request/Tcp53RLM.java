/*
 * Holds a message-reply request whose field names match the keys of the request shape one for one,
 * underscores included. Every value is a String, send_time too, and only a setter leads to each.
 * talk_id takes two ids joined by a comma, as in "a,b".
 */
package com.galvatro.android53kf.Tcp53Request;

/**
 * 回复留言
 * <p>
 * {"cmd":"RLM","id6d":"...","company_id":"...","guest_id":"...","remark":"...",
 * "talk_id":"a,b","send_time":"...","markid":"..."}
 */
public class Tcp53RLM extends Tcp53Cmd {
    private String id6d;
    private String company_id;
    private String guest_id;
    private String remark;
    private String talk_id;
    private String send_time;
    private String markid;

    public void setId6d(String id6d) {
        this.id6d = id6d;
    }

    public void setCompany_id(String company_id) {
        this.company_id = company_id;
    }

    public void setGuest_id(String guest_id) {
        this.guest_id = guest_id;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setTalk_id(String talk_id) {
        this.talk_id = talk_id;
    }

    public void setSend_time(String send_time) {
        this.send_time = send_time;
    }

    public void setMarkid(String markid) {
        this.markid = markid;
    }
}
