/*
 * Plain holder for three strings, a JSON payload, a time and a guest id, each read and written
 * through its own getter and setter with no checks or conversion.
 */
package com.kf.visitors.entity;

public class VisitorsJson {

    String jsonContent;

    String time;

    String guestid;


    public String getGuestid() {
        return guestid;
    }
    public void setGuestid(String guestid) {
        this.guestid = guestid;
    }
    public String getJsonContent() {
        return jsonContent;
    }
    public void setJsonContent(String jsonContent) {
        this.jsonContent = jsonContent;
    }

    public String getTime() {
        return time;
    }


    public void setTime(String time) {
        this.time = time;
    }

}
