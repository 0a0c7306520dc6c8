/*
 * Holds an STE request: id6d and company id as strings plus an int state, added to whatever
 * Tcp53Cmd supplies.
 */
package com.galvatro.android53kf.Tcp53Request;

/**
 * 设置客户端状态（公有）
 * <p>
 * {"cmd":"STE","id6d":"423","companyid":"70200","state":1}
 */

public class Tcp53STE extends Tcp53Cmd{
    private String id6d;
    private String companyId;
    /**
     * An int, matching the bare number in the class comment's example; it defaults to 0 when never
     * set.
     */
    private int state;
    public String getCompanyId() {
        return companyId;
    }

    public  void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public  String getId6d() {
        return id6d;
    }

    public  void setId6d(String id6d) {
        this.id6d = id6d;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
