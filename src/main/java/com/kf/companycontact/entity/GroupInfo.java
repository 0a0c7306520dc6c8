/*
 * A read-only holder: with no setters or constructor, its private fields are filled only by
 * reflection from the reply's matching JSON keys.
 */
package com.kf.companycontact.entity;

/**
 * One company group of the LGC reply.
 */
public class GroupInfo {
    private String group_id;
    private String group_name;
    /**
     * Stays null when the reply omits the key.
     */
    private Group_Member[] group_members;

    public String getGroup_id() {
        return group_id;
    }

    public String getGroup_name() {
        return group_name;
    }

    public Group_Member[] getGroup_members() {
        return group_members;
    }
}
