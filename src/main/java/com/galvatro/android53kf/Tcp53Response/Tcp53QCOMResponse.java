/*
 * Wraps the company array of a QCOM reply; it is Serializable like its entries, so the whole reply
 * fits in an Intent extra.
 */
package com.galvatro.android53kf.Tcp53Response;

import java.io.Serializable;

/**
 * QCOM 回复：{"cmd":"QCOM","detail":[{"company_id","company_name","note"}, ...]}
 */
public class Tcp53QCOMResponse implements Serializable {
    private Tcp53QCOMDetailResponse[] detail;

    public Tcp53QCOMDetailResponse[] getDetail() {
        return detail;
    }
}
