package com.galvatro.android53kf.SqlliteDB.Entities;

/**
 * A row of the Signin table: the sign-in total of an account, kept as text.
 */
public class Signin {
    private int _id;
    private String account;
    private String total;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }
}
