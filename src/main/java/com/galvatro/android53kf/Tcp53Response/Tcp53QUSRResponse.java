/*
 * Holds the user that a QUSR search found; it is Serializable, so ContactSearchResultActivity can
 * read it through getSerializableExtra, where an empty userid means that no user was found.
 */
package com.galvatro.android53kf.Tcp53Response;

import java.io.Serializable;

/**
 * QUSR 回复：找到的用户 {"cmd":"QUSR","userid":"...","nickname":"...","companyid":"..."}
 */
public class Tcp53QUSRResponse implements Serializable {
    private String userid;
    private String nickname;
    private String companyid;

    public String getUserid() {
        return userid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getCompanyid() {
        return companyid;
    }
}
