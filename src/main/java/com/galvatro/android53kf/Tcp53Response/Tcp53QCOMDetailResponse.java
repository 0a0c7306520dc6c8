/*
 * Holds one company of a QCOM reply, readable only through getters; because it is Serializable, it
 * can travel in an Intent extra together with its array.
 */
package com.galvatro.android53kf.Tcp53Response;

import java.io.Serializable;

/**
 * QCOM 回复中的一个公司
 */
public class Tcp53QCOMDetailResponse implements Serializable {
    private String company_id;
    private String company_name;
    private String note;

    public String getCompany_id() {
        return company_id;
    }

    public String getCompany_name() {
        return company_name;
    }

    public String getNote() {
        return note;
    }
}
