/*
 * A read-only holder with no setters; user_id, user_name and company_id are set only by reflection
 * from identically named JSON keys.
 */
package com.kf.companycontact.entity;

/**
 * One member of a temporary chat group.
 */
public class TempGroupMember {
    private String user_id;
    private String user_name;
    private String company_id;

    public String getUser_id() {
        return user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getCompany_id() {
        return company_id;
    }
}
