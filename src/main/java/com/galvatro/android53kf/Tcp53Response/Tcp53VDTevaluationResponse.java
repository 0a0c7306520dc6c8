/*
 * Holds one evaluation under a product detail, with its time as a long and the writer's userid and
 * headimg. Every field is read-only except issend, the only field with a setter, so it is the one
 * value a holder can change after filling.
 */
package com.galvatro.android53kf.Tcp53Response;

/**
 * 产品详情下的一条评价
 */
public class Tcp53VDTevaluationResponse {
    private String id;
    private String dtid;
    private long time;
    private String userid;
    private String evaluation;
    private int issend;
    private String headimg;
    private String markid;

    public String getId() {
        return id;
    }

    public String getDtid() {
        return dtid;
    }

    public long getTime() {
        return time;
    }

    public String getUserid() {
        return userid;
    }

    public String getEvaluation() {
        return evaluation;
    }

    public int getIssend() {
        return issend;
    }

    public void setIssend(int issend) {
        this.issend = issend;
    }

    public String getHeadimg() {
        return headimg;
    }

    public String getMarkid() {
        return markid;
    }
}
