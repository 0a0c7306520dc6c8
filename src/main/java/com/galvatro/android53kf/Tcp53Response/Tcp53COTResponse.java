/*
 * Wraps the two lists of a COT reply as stored entity types, User for personal contacts and
 * Company for companies; either list is null until filled.
 */
package com.galvatro.android53kf.Tcp53Response;

import com.galvatro.android53kf.SqlliteDB.Entities.Company;
import com.galvatro.android53kf.SqlliteDB.Entities.User;

import java.util.List;

/**
 * COT 回复：当前客服的个人联系人和公司
 */
public class Tcp53COTResponse {
    private List<User> personal;
    private List<Company> company;

    public List<User> getPersonal() {
        return personal;
    }

    public List<Company> getCompany() {
        return company;
    }
}
