/*
 * Holds the fields of a CBLK request as plain strings: the command, id6d, company id, guest id,
 * guest IP, a message and the block time. Each field has a getter and setter with no checks, so
 * any field left unset stays null.
 */
package com.galvatro.android53kf.Tcp53Request;

/**
 * 添加黑名单
 * <p>
 * {"cmd":" CBLK","id6d":"534","companyid":"70000",
 * "guestid":"20004","guest_ip","",msg":"xxxx","blktime":"20120110223344”}
 */
public class Tcp53CBLK {
    private String cmd;
    private String id6d;
    private String guestid;
    private String guest_ip;
    private String msg;
    /**
     * Kept as a String, not a parsed time, so its format is whatever the caller sets; the class
     * comment shows digits from year down to second.
     */
    private String blktime;
    private String companyid;

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getId6d() {
        return id6d;
    }

    public void setId6d(String id6d) {
        this.id6d = id6d;
    }

    public String getGuestid() {
        return guestid;
    }

    public void setGuestid(String guestid) {
        this.guestid = guestid;
    }

    public String getGuest_ip() {
        return guest_ip;
    }

    public void setGuest_ip(String guest_ip) {
        this.guest_ip = guest_ip;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getBlktime() {
        return blktime;
    }

    public void setBlktime(String blktime) {
        this.blktime = blktime;
    }

    public String getCompanyid() {
        return companyid;
    }

    public void setCompanyid(String companyid) {
        this.companyid = companyid;
    }
}
