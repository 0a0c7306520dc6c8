/*
 * Carries a CVOT request as five string fields (command, id6d, guest id, state and company id),
 * set and read through plain accessors with no validation or conversion.
 */
package com.galvatro.android53kf.Tcp53Request;

public class Tcp53CVOT {
    private String cmd;
    private String id6d;
    private String guestid;
    /**
     * A String here, unlike the int state in Tcp53STE, so callers pass the state as text.
     */
    private String state;
    private String companyid;

    public String getGuestid() {
        return guestid;
    }

    public void setGuestid(String guestid) {
        this.guestid = guestid;
    }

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

    public String getstate() {
        return state;
    }

    public void setstate(String state) {
        this.state = state;
    }

    public String getCompanyid() {
        return companyid;
    }

    public void setCompanyid(String companyid) {
        this.companyid = companyid;
    }
}
