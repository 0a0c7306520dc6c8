/*
 * A mutable bean. Its khid identifies a visitor in the tabs' remove-and-replace logic, its
 * loadTime is sorted as text by the time tab, and its pageCount is sorted numerically by the depth
 * tab.
 */
package com.kf.visitors.entity;

import java.io.Serializable;

/**
 * One web visitor as the visitor lists and the detail screen show it: the columns of the
 * VistorTraces table plus the checked mark of the select mode.
 */
public class VistorsEntity implements Serializable {

    /**
     * Fixed, so a serialized copy reads back into this class as long as the field layout is
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The key WebVistorsFargmentTime matches on with equals when replacing or removing a visitor.
     */
    private String khid;
    private String ip;
    private String vistorsName;
    private String address;
    private String formUrl;
    private String searchType;
    private String keyWord;
    private String currentPage;
    /**
     * Compared by subtraction in the depth tab, which orders it as a plain int.
     */
    private int pageCount;
    /**
     * Kept as text, so its order is the text order of whatever format the value uses.
     */
    private String loadTime;
    /**
     * 0/1 浏览中, 2 对话中, 3 已拒绝, 4 对话已结束, 5 已邀请
     */
    private int status;
    /**
     * Not set from any shown source other than setChecked, and it starts false.
     */
    private boolean checked;

    public String getKhid() {
        return khid;
    }

    public void setKhid(String khid) {
        this.khid = khid;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getVistorsName() {
        return vistorsName;
    }

    public void setVistorsName(String vistorsName) {
        this.vistorsName = vistorsName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getFormUrl() {
        return formUrl;
    }

    public void setFormUrl(String formUrl) {
        this.formUrl = formUrl;
    }

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public String getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(String currentPage) {
        this.currentPage = currentPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public String getLoadTime() {
        return loadTime;
    }

    public void setLoadTime(String loadTime) {
        this.loadTime = loadTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
