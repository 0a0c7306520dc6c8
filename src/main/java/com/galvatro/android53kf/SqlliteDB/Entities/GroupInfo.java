/*
 * Carries one chat group to SqlDbGroupInfo.insert. That method looks up group_id, then either
 * rewrites the other four fields or adds a new row.
 */
package com.galvatro.android53kf.SqlliteDB.Entities;

/**
 * A row of the GroupInfo table; isTemp is "1" for a temporary chat group, "0" otherwise.
 */
public class GroupInfo {
    /**
     * Has no accessor, and the writes in SqlDbGroupInfo never bind it.
     */
    private int _id;
    private String group_name;
    private String group_id;
    private String company_id;
    /**
     * Kept as text and passed to the database unchanged, with no parsing or checking.
     */
    private String group_time;
    /**
     * Stored exactly as set; nothing in the shown code limits it to "1" or "0".
     */
    private String isTemp;

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getCompany_id() {
        return company_id;
    }

    public void setCompany_id(String company_id) {
        this.company_id = company_id;
    }

    public String getGroup_time() {
        return group_time;
    }

    public void setGroup_time(String group_time) {
        this.group_time = group_time;
    }

    public String getIsTemp() {
        return isTemp;
    }

    public void setIsTemp(String isTemp) {
        this.isTemp = isTemp;
    }
}
