/*
 * Describes one link from myid to a user or company. SqlDbRelation.insert keys it on myid, userid
 * and companyid. When that key already exists only isAble is rewritten; otherwise all five values
 * are inserted.
 */
package com.galvatro.android53kf.SqlliteDB.Entities;

/**
 * A row of the Relation table: myid knows userid of company companyid. isAble is "1" or "0"
 * (SQL.IsAble); userid "-1" marks a company-level row.
 */
public class Relation {
    /**
     * Never set or read by the shown code.
     */
    private int _id;
    private String myid;
    private String userid;
    private String companyid;
    private String isAble;
    /**
     * Written only when SqlDbRelation inserts a new row; an update of an existing key keeps the
     * stored value. SqlDbRelation.select_relation reads it back for a userid and gives 0 when no
     * row is found.
     */
    private int isStartFriend;

    public Relation() {
    }

    /**
     * Sets every field except _id. SqlDbRelation binds them to the insert statement in its own
     * order, so the parameter order here does not affect what is stored.
     */
    public Relation(String myid, String userid, String companyid, String isAble, int isStartFriend) {
        this.myid = myid;
        this.userid = userid;
        this.companyid = companyid;
        this.isAble = isAble;
        this.isStartFriend = isStartFriend;
    }

    public String getMyid() {
        return myid;
    }

    public void setMyid(String myid) {
        this.myid = myid;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getCompanyid() {
        return companyid;
    }

    public void setCompanyid(String companyid) {
        this.companyid = companyid;
    }

    public String getIsAble() {
        return isAble;
    }

    public void setIsAble(String isAble) {
        this.isAble = isAble;
    }

    public int getIsStartFriend() {
        return isStartFriend;
    }
}
