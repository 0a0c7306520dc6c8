/*
 * Wraps the PDT push's detail array of DetailMessage entries; it is null until filled.
 */
package com.galvatro.android53kf.Tcp53Response;

/**
 * PDT 推广消息：{"cmd":"PDT","detail":[...]}
 */
public class Tcp53PDTResponse {
    private DetailMessage[] detail;

    public DetailMessage[] getDetail() {
        return detail;
    }
}
