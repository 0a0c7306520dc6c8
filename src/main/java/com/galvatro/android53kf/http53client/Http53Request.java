/*
 * Holds the 53Server request vocabulary as string constants: command codes, request parameter
 * names and QR-code login field names.
 */
package com.galvatro.android53kf.http53client;

/**
 * 53KF 请求 网络静态参数类
 */
public class Http53Request {

    /**
     *  53Server 标准请求指令
     */
    public class ParametersRequest{

        /**
         * Each command's value is the same text as its constant name, e.g. LGN is "LGN".
         */
        public static final String LGN = "LGN";//登入
        public static final String APY = "APY";//应用
        public static final String CVI = "CVI";//版本
        public static final String VEF = "VEF";//验证码
        public static final String PWD = "PWD";//修改密码
        public static final String EPWD = "EPWD";//邮箱密码
        public static final String FGT = "FGT";//忘记密码
        public static final String REG = "REG";//注册账号
        public static final String REF = "REF";//请求刷新回话
        public static final String FBK = "FBK";//意见反馈
        public static final String REA = "REA";

    }

    /**
     *  53Server 分配请求参数名称定义
     */
    public class ParametersName{

        /**
         * The nested classes are inner classes, but they hold only compile-time constants, so
         * values such as Http53Request.ParametersName.cmd are read with no instance.
         */
        public static final String cmd = "cmd";
        public static final String userid = "userid";
        public static final String password = "password";
        public static final String nickname = "nickname";
        public static final String content = "content";
        public static final String mOSVersion = "mOSVersion";
        public static final String appVersion = "appVersion";
        public static final String mobileType = "mobileType";
        public static final String account = "account";
        /**
         * The key is all lowercase, unlike the constant's name.
         */
        public static final String oldPassword = "oldpassword";
        /**
         * Shares the key "password" with the password constant, so both fill the same entry of a
         * parameter map.
         */
        public static final String newPassword = "password";
        public static final String vefCode = "vefCode";

    }

    /**
     *  二维码登入参数名称
     */
    public class Scan2Login{

        public static final String UUID = "uuid";
        public static final String TOKEN = "token";
    }

}
