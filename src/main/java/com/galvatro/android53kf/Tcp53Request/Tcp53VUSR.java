/*
 * Holds the account and userid of a view-profile request; it does not extend Tcp53Cmd, so it has
 * no cmd field.
 */
package com.galvatro.android53kf.Tcp53Request;

/**
 * 查看用户资料
 * <p>
 * {"account":"...","userid":"..."}
 */
public class Tcp53VUSR {
    private String account;
    private String userid;

    public void setAccount(String account) {
        this.account = account;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
