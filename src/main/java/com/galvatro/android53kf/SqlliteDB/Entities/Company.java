/*
 * Carries a company's id, name, note and head image to SqlDbCompany.insert. That method uses
 * company_id as the key to choose between updating and inserting a row.
 */
package com.galvatro.android53kf.SqlliteDB.Entities;

/**
 * A row of the Company table; field names are the column names.
 */
public class Company {
    /**
     * Has no accessor, and SqlDbCompany never binds it.
     */
    private int _id;
    private String company_id;
    private String company_name;
    private String company_note;
    /**
     * Has no setter here; its getter feeds the image argument of both the update and the insert in
     * SqlDbCompany.
     */
    private String companyHeadImg;

    public String getCompany_id() {
        return company_id;
    }

    public void setCompany_id(String company_id) {
        this.company_id = company_id;
    }

    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public String getCompany_note() {
        return company_note;
    }

    public void setCompany_note(String company_note) {
        this.company_note = company_note;
    }

    public String getCompanyHeadImg() {
        return companyHeadImg;
    }
}
