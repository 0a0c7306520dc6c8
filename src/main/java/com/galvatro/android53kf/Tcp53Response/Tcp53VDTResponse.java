/*
 * Holds a product or system message detail together with its comments. DetailMessage fills one by
 * copying the keys they share through a Gson tree. DetailMessage has no userid or isread, so a
 * copy made that way starts with userid null and isread 0 until the setters change them, and its
 * id and time are dropped.
 */
package com.galvatro.android53kf.Tcp53Response;

/**
 * VDT 产品/系统消息详情，image 为 {"名称":"图片地址"} 形式的 JSON
 */
public class Tcp53VDTResponse {
    private String dtid;
    private String company_id;
    private String type;
    private String userid;
    private String title;
    private String content;
    private String url;
    private String image;
    private int isread;
    /**
     * comment has the same element type as DetailMessage.comment, so the Gson copy carries the
     * comments over without conversion.
     */
    private Tcp53VDTevaluationResponse[] comment;

    public String getDtid() {
        return dtid;
    }

    public String getCompany_id() {
        return company_id;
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

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }

    public int getIsread() {
        return isread;
    }

    public void setIsread(int isread) {
        this.isread = isread;
    }

    public Tcp53VDTevaluationResponse[] getComment() {
        return comment;
    }
}
