/*
 * A read-only holder filled only by reflection. Its field names must match the reply's keys
 * exactly, including temp_group_cratetime's spelling and the capital M of temp_group_Members, or
 * they stay null.
 */
package com.kf.companycontact.entity;

/**
 * One temporary chat group of the LGC reply.
 */
public class TempGroupInfo {
    private String temp_group_id;
    private String temp_group_name;
    private String temp_group_cratetime;
    private TempGroupMember[] temp_group_Members;

    public String getTemp_group_id() {
        return temp_group_id;
    }

    public String getTemp_group_name() {
        return temp_group_name;
    }

    public String getTemp_group_cratetime() {
        return temp_group_cratetime;
    }

    public TempGroupMember[] getTemp_group_Members() {
        return temp_group_Members;
    }
}
