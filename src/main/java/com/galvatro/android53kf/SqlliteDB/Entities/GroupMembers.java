/*
 * Carries one group membership to SqlDbGroupMembers.insert. That method looks the row up by
 * group_id and userid together, then either updates the remaining fields or inserts a new row.
 */
package com.galvatro.android53kf.SqlliteDB.Entities;

/**
 * A row of the GroupMembers table: one member userid of group group_id.
 */
public class GroupMembers {
    /**
     * Has no accessor, and SqlDbGroupMembers never binds it.
     */
    private int _id;
    /**
     * Together with userid this is the lookup key. Changing either one makes insert add a new row
     * instead of updating the old one.
     */
    private String group_id;
    private String userid;
    private String user_name;
    private String company_id;
    /**
     * Kept as text and written as given, with no format check.
     */
    private String join_time;
    private String account;

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getCompany_id() {
        return company_id;
    }

    public void setCompany_id(String company_id) {
        this.company_id = company_id;
    }

    public String getJoin_time() {
        return join_time;
    }

    public void setJoin_time(String join_time) {
        this.join_time = join_time;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
