/*
 * A read-only holder with no setters; its four private fields are filled only by reflection, so
 * their names must match the reply's JSON keys exactly.
 */
package com.kf.companycontact.entity;

/**
 * One member of a company group.
 */
public class Group_Member {
    private String user_id;
    private String nickname;
    private String company_id;
    private String account;

    public String getUser_id() {
        return user_id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getCompany_id() {
        return company_id;
    }

    public String getAccount() {
        return account;
    }
}
