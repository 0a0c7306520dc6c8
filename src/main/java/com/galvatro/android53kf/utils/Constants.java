package com.galvatro.android53kf.utils;

import com.galvatro.android53kf.R;

public class Constants {

    // Directories relative to Filestool.getSDPath(), each ending in "/"
    public static final String path_pic = "53kf/pic/";
    public static final String path_vocie = "53kf/voice/";
    public static final String path_fileTemp = "53kf/temp/";
    public static final String path_photoTemp = "53kf/photo/";
    public static final String path_head = "53kf/head/";
    public static final String sPath_notify_voice = "53kf/notify/";

    /** Base of the media the chat sends, no trailing "/" */
    public static final String Url_httpImage = "http://images.example";
    /** Host of UphttpRes */
    public static final String Url_uphttpRes = "upload.api.vendor.example";
    /** Online-state address; the stored cloud_host_http_port is appended */
    public static final String ZHUANGTAIBIANGENG = "http://state.api.vendor.example:";

    /** Visitor-list tabs; index 0 is the default */
    public static final String[] vistors_tabTag = {"accesstime", "accessdepth"};
    public static final int[] vistors_tablayout = {R.id.vistors_tab_accesstime, R.id.vistors_tab_accessdepth};

    /** Icons of the share list, in the order of R.array.set_share_wobo_arrary */
    public static final int[] shareIcon = {R.drawable.share_sina_weibo, R.drawable.share_tencent_weibo,
            R.drawable.share_wechat, R.drawable.share_qq};
}
