/*
 * Holds a promotion's title, content, ids, time, image, type and owner userid with no logic of its
 * own. Only title, content and userid can be set through methods.
 */
package com.galvatro.android53kf.SqlliteDB.Entities;

/**
 * A pushed promotion message, stored as a row of the Product table (SqlDbMessage.insert).
 */
public class MarketMessage {
    private String title;
    private String content;
    /**
     * id, dtid, time, image and type have getters but no setters. In the shown code they stay null
     * unless something writes the fields directly, as SelectSQL does by column name.
     */
    private String id;
    private String dtid;
    /**
     * Text here, unlike the long time field of ChatMsgEntity.
     */
    private String time;
    private String image;
    private String type;
    private String userid;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public String getDtid() {
        return dtid;
    }

    public String getTime() {
        return time;
    }

    public String getImage() {
        return image;
    }

    public String getType() {
        return type;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
