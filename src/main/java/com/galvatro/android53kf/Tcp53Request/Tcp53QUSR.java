/*
 * Holds the account and the query_filed value of a user-search request under those exact key
 * names; cmd comes from Tcp53Cmd.
 */
package com.galvatro.android53kf.Tcp53Request;

/**
 * 查找用户
 * <p>
 * {"cmd":"QUSR","account":"...","query_filed":"..."}
 */
public class Tcp53QUSR extends Tcp53Cmd {
    private String account;
    private String query_filed;

    public void setAccount(String account) {
        this.account = account;
    }

    public void setQuery_filed(String query_filed) {
        this.query_filed = query_filed;
    }
}
