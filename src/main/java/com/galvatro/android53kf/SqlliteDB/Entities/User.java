package com.galvatro.android53kf.SqlliteDB.Entities;

/**
 * A row of the User table. Field names are the column names, so SqlDbMethod.SelectSQL and Gson
 * can fill them. The server names nickname and headimg "bname" and "image" in some replies; each
 * name of these two pairs falls back on the other when empty, so whichever was filled is read
 * under both.
 */
public class User {
    private int _id;
    private String sex;
    private String area;
    private String nickname;
    private String headimg;
    private String userid;
    private String role;
    private String account;
    private String note;
    private String mobile;
    private String email;
    private String companyid;
    private String bname;
    private String image;
    private int isStartFriend;

    public int get_id() {
        return _id;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getNickname() {
        return either(nickname, bname);
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadimg() {
        return either(headimg, image);
    }

    public void setHeadimg(String headimg) {
        this.headimg = headimg;
    }

    public String getBname() {
        return either(bname, nickname);
    }

    public String getImage() {
        return either(image, headimg);
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCompanyid() {
        return companyid;
    }

    public void setCompanyid(String companyid) {
        this.companyid = companyid;
    }

    public void setIsStartFriend(int isStartFriend) {
        this.isStartFriend = isStartFriend;
    }

    private static String either(String first, String second) {
        return (first == null || first.length() == 0) && second != null ? second : first;
    }
}
