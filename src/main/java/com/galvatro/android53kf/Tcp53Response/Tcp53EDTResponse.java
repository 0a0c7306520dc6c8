/*
 * Models the reply to posting an evaluation. status_code is kept as a String, so a test against
 * "7001" must compare strings, and details carries the info text, the evaluationid and the markid.
 */
package com.galvatro.android53kf.Tcp53Response;

/**
 * EDT 发表评价的回复：status_code "7001" 为成功
 */
public class Tcp53EDTResponse {
    private String status_code;
    private Details details;

    public String getStatus_code() {
        return status_code;
    }

    public Details getDetails() {
        return details;
    }

    public static class Details {
        private String info;
        private String evaluationid;
        private String markid;

        public String getInfo() {
            return info;
        }

        public String getEvaluationid() {
            return evaluationid;
        }

        public String getMarkid() {
            return markid;
        }
    }
}
