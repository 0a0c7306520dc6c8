/*
 * Central settings store: a lazily created singleton wraps the app's default SharedPreferences,
 * and each string constant is a preference key that callers pass to the typed get and set methods.
 * Reads return fixed defaults when a key is absent ("", 0, 0L, false), so a missing entry looks
 * the same as a stored default. Every write goes through commit, so it finishes before returning
 * and reports success. Keys are plain strings, so two constants with the same value address one
 * stored entry. A static helper also resolves host names to address text.
 */
package com.galvatro.android53kf.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ConfigManger {
	private static ConfigManger configManger;
	/**
	 * Application context set by the constructor; every preference access in this class goes
	 * through it.
	 */
	private static Context context;

	/**
	 * Same value as TCP_Port, and TCP_serviceAdress_New matches TCP_serviceAdress, so the old and
	 * new names read and write one stored entry each.
	 */
	public final static String TCP_Port_New = "TCP_port";
	public final static String TCP_serviceAdress_New = "TCP_ServiceAdress";
	public static final String cloud_host_http_port = "cloud_host_http_port";

	public final static String ignoreLastestVersion = "ignoreLastestVersion";
	// 是否刚登入
	public static final String isLgn = "isLgn";
	// 保存字体大小
	public static final String Setting_FontSize = "Setting_FontSize";
	// 默认字体进度
	public static final String Setting_FontProgress = "Font_progress";
	public final static String TCP_Port = "TCP_port";
	// 服务器地址
	public final static String TCP_serviceAdress = "TCP_ServiceAdress";
	// 用户id
	public final static String UserID = "UserId";
	// 公司id
	public final static String CompanyId = "CompanyId";
	public static final String ecode = "ecode";
	public static final String isACL = "isACL";
	public static final String PhoneId = "phoneId";
	// 客户端口
	public final static String TCP_Acc_Port = "TCP_Acc_Port";
	// 消息端口
	public final static String TCP_Msg_Port = "TCP_Msg_Port";
	public final static String Wkid = "worker_id";
	// 密码
	public final static String Password = "password";
	///是否正常登入
	public final static String isLgi = "isLgi";
	///常规登入模式
	public final static String LOGIN_PATTERN = "login_pattern";
	// 账号
	public final static String Account = "Account";
	// 经理
	public final static String ManagerName = "ManagerName";
	// 当前显示界面
	public final static String CurrentShowing = "currentShowing";
	// 经理电话
	public final static String ManagerCall = "ManagerCall";
	// 公司信息
	public final static String Admin_Info = "admin_info";
	// 是否显示更新的提示
	public final static String isShowUpdateTips = "isShowUpdateTips";
	public final static String TCP_ServiceToken = "TCP_serviceToken";
	public final static String AppDownId = "AppDownId";

	// 组id
	public final static String group_id = "group_id";
	public final static String Alias = "alias";
	// 组群 用组名来找组群
	public final static String group_name = "group_name";
	public final static String TCP_LocalAdress = "TCP_localAdress";

	public final static String phone_card = "phone_card";
	public final static String crm_on = "crm_on";
	public static final String Crm_Guide = "crm_guide";
	// 访客的ip
	public final static String GUEST_IP = "guest_ip";
	// 设备号
	public final static String DEVICE_ID = "device_id";

	// 返回查询的页码
	public final static String search_page = "page";
	// 返回客户名
	public final static String search_customer_name = "guestname";
	// 返回员工编号
	public final static String search_job_number = "wkid6d";
	public final static String search_customer_number = "guestno";
	public final static String search_content = "guestcon";
	public final static String search_department_name = "depart";
	public final static String search_form = "guestref1";
	public final static String search_location = "guestip";

	// 关键词
	public final static String KEY_WORD = "keyword";
	// 时间差
	public final static String time_dif = "time_dif";
	public final static String lotstatus = "lotstatus";

	// 保存Token初始所需要的token
	public static final String Saas_Token = "Saas_Token";
	// 保存获取动态token需要的token
	public static final String openate_token = "operate_token";
	public static final String NOTION_MESSAGE = "notion_message";

	// 保存查询的开始时间
	public static final String search_start_date = "starttime";
	// 保存查询的结束时间
	public static final String search_end_date = "endtime";
	// 保存查问的时间
	public static final String search_date = "search_date";
	public static final String phrase_shareferences ="phrase_shareferences";

	public final static String OPEN_VISTOR_NOTIFY = "open_vistor_notify";
	public final static String TALK_PAGE = "talkPage";
	public final static String OPEN_TALK_NOTIFY = "open_talk_notify";

	//是否显示系统的声音且上层有界面的情况下
	public final static String NOTION_CANRECEIVEINFORMATION = "notion_canReceiveInformation";
	//是否为第一次安装
	public final static String isFristInstall = "IsFristInstall";
	//关键词搜索有没有进入界面
	public final static String SEARCH = "search";
	//最新版本
	public final static String lastestVersion = "lastestVersion";
	//关闭接待通知
	public final static String Is_Colose_Conn_Tips ="Is_Colose_Conn_Tips";

	///留言权限
	public final static String ly_permission = "ly_permission";
	public final static String fkdq_permission = "fkdq_permission";
	public final static String fkly_permission = "fkly_permission";
	public final static String fkzz_permission = "fkzz_permission";
	public final static String qzdh_permission = "qzdh_permission";
	public final static String dhzj_permission = "dhzj_permission";
	public final static String yqdh_permission = "yqdh_permission";
	public static final String isLoginComment = "isLoginComment";

	public static final String Is_Show_Vistor_Message_Notify = "Is_Show_Vistor_Message_Notify";

	public final static String jd_permission = "jd_permission";

	public final static String permission = "permission";

	public final static String Is_Show_Message_Notify = "Is_Show_Message_Notify";
	public final static String INFORMATION_BG = "informationBg";

	public final static String NOTION_TALK_CREATE = "notion_talk_create";

	public final static String TCP_Ips = "TCP_Ips";
	public final static String isDeleteBefore = "isDeleteBefore";

	public static final String uploadtime = "uploadtime";

	public static final String START_TIME = "start_time";

	public static final String END_TIME = "end_time";

	public static final String webvistorcheck_permission = "webvistorcheck_permission";

	public static final String PHONE_CHECK = "phone_check";

	public static final String vistorstatus = "vistorstatus";

	public static final String BIND_PHONE = "bind_phone";

	// 是否第一次进入
	public static final String isFirstIn = "isFirstIn";

	public static final String regId = "regId";
	// 用于设置动态密码
	public static final String SET_DYNAMIC_TOKEN = "set_dynamic_doken";
	// 是否停止service进程
	public static final String isStopingService = "isStopingService";
	public static final String Is_Show_At_Notifity = "Is_Show_At_Notifity";
	//用于退出应用程序
	public static final String is_exit_app = "is_exit_app";
	public static final String work_ids = "work_ids";
	public static final String talk_idlist = "talk_idlist";
	public static final String groupname = "groupname";

	public static final String shouldReceiveAcc = "shouldReceiveAcc";

	public static final String Receiver_mode = "receiver_mode";

	//回车是否发送信息
	public static final String Is_Send_Message_By_Enter = "Is_Send_Message_By_Enter";
	public static final String NOTION_VOICE = "notion_voice";
	public static final String NOTION_SHOCK = "notion_shock";
	public static final String NOTION_VISTOR_VOICE = "notion_vistor_voice";
	public static final String NOTION_VISTOR_SHOCK = "notion_vistor_shock";
	public static final String LOGIN = "login";
	// 聊天选定表情
	public static final String recent_emoji = "recent_emoji";

	public final static String notification_sound_name = "notification_sound_name";

	public final static String notification_vistor_sound_name = "notification_vistor_sound_name";

	/**
	 * Keeps the application context rather than the caller itself, so the singleton does not hold
	 * on to the activity that first created it.
	 */
	private ConfigManger(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * The first call creates the instance; later calls return it and ignore their argument.
	 */
	public static ConfigManger getInstance(Context context) {
		if (configManger == null) {
			configManger = new ConfigManger(context);
		}
		return configManger;
	}

	/**
	 * 根据主机名获得IP地址，失败时返回"0"
	 */
	public static String GetInetAddress(String host) {
		// Returns "0" when the name cannot be resolved, so callers compare against that rather
		// than checking for null. A literal IP string comes back without a lookup, while a host
		// name may block on DNS resolution.
		String address = "0";
		try {
			address = InetAddress.getByName(host).getHostAddress();
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		}
		return address;
	}

	/**
	 * Looked up on each call; Android caches the default preferences file, so all methods here see
	 * the same data.
	 */
	protected SharedPreferences getMySharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * A null key is ignored; otherwise the entry is removed and the change committed at once.
	 */
	public void RemoveKey(String key) {
		if (key != null)
			getMySharedPreferences().edit().remove(key).commit();
	}

	/**
	 * commit writes synchronously and returns false if the write fails; getString later gives ""
	 * for a key that was never written.
	 */
	public boolean setString(String key, String value) {
		return getMySharedPreferences().edit().putString(key, value).commit();
	}

	public String getString(String key) {
		return getMySharedPreferences().getString(key, "");
	}

	public boolean setInt(String key, int value) {
		return getMySharedPreferences().edit().putInt(key, value).commit();
	}

	/**
	 * A missing key gives 0, so callers cannot tell it apart from a stored 0; getLong behaves the
	 * same with 0L.
	 */
	public int getInt(String key) {
		return getMySharedPreferences().getInt(key, 0);
	}

	public boolean setLong(String key, long value) {
		return getMySharedPreferences().edit().putLong(key, value).commit();
	}

	public long getLong(String key) {
		return getMySharedPreferences().getLong(key, 0);
	}

	public boolean setBool(String key, boolean value) {
		return getMySharedPreferences().edit().putBoolean(key, value).commit();
	}

	/**
	 * getBool and getBoolean read the same way with default false, and setBool matches setBoolean,
	 * so either pair works on the same key.
	 */
	public boolean getBool(String key) {
		return getMySharedPreferences().getBoolean(key, false);
	}

	public boolean getBoolean(String key) {
		return getMySharedPreferences().getBoolean(key, false);
	}

	public boolean setBoolean(String key, boolean value) {
		return getMySharedPreferences().edit().putBoolean(key, value).commit();
	}

}
