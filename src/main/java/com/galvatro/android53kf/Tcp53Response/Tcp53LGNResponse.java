package com.galvatro.android53kf.Tcp53Response;

/**
 * TCP LGN 回复：status "1" 登录成功，"2" 工号已停职，"0" 无操作
 */
public class Tcp53LGNResponse {
    private String status;

    public String getStatus() {
        return status;
    }
}
