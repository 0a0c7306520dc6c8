/*
 * Holds the fields of the TCP login request, each written through its own setter, with cmd
 * inherited from Tcp53Cmd. There are no getters, so the values are read only through reflection,
 * as a JSON writer does. state is a plain int and stays 0 unless setState is called.
 */
package com.galvatro.android53kf.Tcp53Request;

/**
 * 登录
 * <p>
 * {"cmd":"LGN","account":"...","companyId":"...","id6d":"...","deviceId":"...","state":1}
 */
public class Tcp53LGN extends Tcp53Cmd {
    private String account;
    private String companyId;
    private String id6d;
    private String deviceId;
    private int state;

    public void setAccount(String account) {
        this.account = account;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setId6d(String id6d) {
        this.id6d = id6d;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setState(int state) {
        this.state = state;
    }
}
