/*
 * Carries the account and userid of an add-user request, each set through its own setter; the cmd
 * key comes from Tcp53Cmd.
 */
package com.galvatro.android53kf.Tcp53Request;

/**
 * 添加用户
 * <p>
 * {"cmd":"AUSR","account":"...","userid":"..."}
 */
public class Tcp53AUSR extends Tcp53Cmd {
    private String account;
    private String userid;

    public void setAccount(String account) {
        this.account = account;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
