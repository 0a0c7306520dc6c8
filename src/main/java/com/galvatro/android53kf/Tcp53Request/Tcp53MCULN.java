/*
 * Holds an MCULN request as four string fields (command, id6d, guest id and company id), each read
 * and written through a plain getter and setter; unset fields stay null, and nothing is checked or
 * converted.
 */
package com.galvatro.android53kf.Tcp53Request;

public class Tcp53MCULN {
    private String cmd;
    private String id6d;
    private String guestid;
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

    public String getCompanyid() {
        return companyid;
    }

    public void setCompanyid(String companyid) {
        this.companyid = companyid;
    }
}
