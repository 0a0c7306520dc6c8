/*
 * Builds the JSON command bodies and packet headers that the client sends over its TCP
 * connections, and hands finished messages to the two connection services. Most get*body methods
 * read the signed-in user's UserId, CompanyId or Account from ConfigManger, add a "cmd" name, and
 * return the JSON text. Many of them return an empty string when building throws. getMessage and
 * the two getVistors* builders wrap a body string in header fields such as its byte length and a
 * fresh package id. sendJsonMessage, SendMessage and sendMessageToVistors then pass a message to
 * the running service's Handler, or start that service when no handler is available. The class
 * holds no fields besides its log tag; any state it touches lives in ConfigManger, the User table
 * and the two service classes.
 */
package com.galvatro.android53kf.Tcp53Service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.kf.visitors.service.AccMessage;
import com.kf.visitors.service.ConnVistorsService;
import com.orhanobut.logger.Logger;
import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.Entities.User;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.Tcp53Request.Tcp53AUSR;
import com.galvatro.android53kf.Tcp53Request.Tcp53LGN;
import com.galvatro.android53kf.Tcp53Request.Tcp53QUSR;
import com.galvatro.android53kf.Tcp53Request.Tcp53RLM;
import com.galvatro.android53kf.Tcp53Request.Tcp53STE;
import com.galvatro.android53kf.Tcp53Request.Tcp53VUSR;
import com.galvatro.android53kf.entities.RequestMessage;
import com.galvatro.android53kf.log.CrashApplication;
import com.galvatro.android53kf.log.MD5Util;
import com.galvatro.android53kf.log.Utils;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 用于生成与服务器交互的数据包内容，并发送消息
 */
public class MessageManager {

	/**
	 * Log tag for the exceptions that the senders and builders catch and log here instead of
	 * rethrowing.
	 */
	private static final String TAG = "MessageManager";

	/**
	 * Parses a JSON request, tags phone numbers and e-mail addresses in its "msg" parameter, and
	 * passes the resulting RequestMessage to Tcp53ConnectService. If the service is not ready, the
	 * message is queued and the service is started instead.
	 */
	public static void sendJsonMessage(String message) {
		RequestMessage msg = new RequestMessage();

		// Matches eleven digits: a 1, then 3, 5 or 8, then nine more digits, for example
		// 13812345678. The pattern is not anchored, so it also matches the first eleven digits of
		// a longer digit run.
		String phoneRegex = "[1][358]\\d{9}"; // 正则表达式
		Pattern phoneP = Pattern.compile(phoneRegex); // 注册正则用于匹配
		String email = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";

		Pattern emailP = Pattern.compile(email);
		Matcher phoneMatcher;
		Matcher emailMatcher;
		// The JSON is parsed outside the try block below, so malformed input throws to the caller
		// here rather than being logged.
		msg.setParameters(JSON.parseObject(message, Map.class));

		String msgContent = msg.getParameter("msg");
		String newMsg = msgContent;
		// An empty text, or one carrying an [IMG] or [voice] marker, skips both loops and is
		// written back unchanged.
		if (!TextUtils.isEmpty(msgContent) && !msgContent.contains("[IMG]")
				&& !msgContent.contains("[voice]")) {
			// Matching runs on the original msgContent while edits go into newMsg. The inserted
			// tags therefore never shift or create later matches.
			phoneMatcher = phoneP.matcher(msgContent);
			while (phoneMatcher.find()) {
				String phone = msgContent.substring(phoneMatcher.start(),
						phoneMatcher.end());
				// replaceAll below already tagged every copy of a number seen before
				if (newMsg.contains("<phone>" + phone + "</phone>")) {
					continue;
				}
				// replaceAll reads phone as a regex, but it is only digits and so matches
				// literally. For example, "13812345678, again 13812345678" becomes
				// "<phone>13812345678</phone>, again <phone>13812345678</phone>" on the first
				// find.
				newMsg = newMsg.replaceAll(phone, "<phone>" + phone.substring(
						0, phone.length()) + "</phone>");
			}
			emailMatcher = emailP.matcher(msgContent);

			// E-mail matches are wrapped with a literal String.replace, so dots and plus signs in
			// the address are not treated as regex syntax.
			while (emailMatcher.find()) {
				String email2 = msgContent.substring(emailMatcher.start(),
						emailMatcher.end());
				newMsg = newMsg.replace(email2, "<email>" + email2.substring(
						0, email2.length()) + "</email>");
			}
		}
		// The rewritten text replaces the original "msg" parameter. When the loops were skipped,
		// this is the same value that was read.
		msg.setParameterValue("msg", newMsg);

		android.os.Message msg2;

		try {
			// Takes a Message from Android's shared pool instead of allocating one.
			msg2 = android.os.Message.obtain();

			msg2.what = Tcp53ConnectService.Service_handler_send_Message;
			msg2.obj = msg;

			// Direct delivery needs both a live handler and the isConnect flag. If either is
			// missing, the message goes to the queue.
			if (Tcp53ConnectService.getHandler() != null
					&& Tcp53ConnectService.isConnect) {
				Tcp53ConnectService.getHandler().sendMessage(msg2);
			} else {
				// The message is kept in Tcp53ConnectService.messageList, and startService is
				// issued with the application context so the connection service runs.
				Tcp53ConnectService.messageList.add(msg);

				Intent intent = new Intent(CrashApplication.appContext,
						Tcp53ConnectService.class);
				CrashApplication.appContext.startService(intent);
			}

		} catch (Exception e) {
			// Failures are only logged. The caller gets no signal that the message was neither
			// delivered nor queued.
			Log.e(TAG, "SendMessage: " + e.toString());
		}
	}

	/**
	 * Sends an already-built Message packet to Tcp53ConnectService's handler using the same
	 * connected-and-handler check as sendJsonMessage.
	 */
	public static void SendMessage(Message msg) {
		android.os.Message msg2;

		try {

			msg2 = android.os.Message.obtain();
			msg2.what = Tcp53ConnectService.Service_handler_send_Message;
			msg2.obj = msg;

			// When the check fails, only the service start in the else branch runs.
			if (Tcp53ConnectService.getHandler() != null
					&& Tcp53ConnectService.isConnect) {

				Tcp53ConnectService.getHandler().sendMessage(msg2);

			} else {

				// Unlike sendJsonMessage, this path does not queue msg, so a message sent while
				// disconnected is not kept for later.
				Intent intent = new Intent(CrashApplication.appContext,
						Tcp53ConnectService.class);
				Logger.d("强制下线  MessageManager SendMessage");

				CrashApplication.appContext.startService(intent);

			}

		} catch (Exception e) {
			Log.e(TAG, "SendMessage: " + e.toString());
		}
	}

	/**
	 * Sends an AccMessage to ConnVistorsService. This check looks only at the handler, with no
	 * connection flag, so any existing handler receives the message at once.
	 */
	public static void sendMessageToVistors(Context context, AccMessage msg) {
		android.os.Message msg2;

		try {

			msg2 = android.os.Message.obtain();
			msg2.what = ConnVistorsService.Service_handler_send_Message;
			msg2.obj = msg;

			if (ConnVistorsService.getHandler() != null) {

				ConnVistorsService.getHandler().sendMessage(msg2);

			} else {

				// With no handler, the message is queued in ConnVistorsService.messageList and the
				// service is started with the caller's context.
				ConnVistorsService.messageList.add(msg);
				Intent intent = new Intent(context, ConnVistorsService.class);
				Logger.d("强制下线 MessageManager sendMessageToVistors");

				context.startService(intent);

			}

		} catch (Exception e) {
			Log.e(TAG, "SendMessage: " + e.toString());
		}
	}

	/**
	 * 根据协议的格式生成AccMessage
	 * 
	 * @return
	 */

	public static AccMessage getVistorsMessage(Context context,
			String messageBody) {
		// 92 is the same header length as 0x5C in getVistorsHeartMessage; the two builders fill
		// identical headers.
		int headLen = 92;
		AccMessage info = null;
		// Four raw bytes that are stored as the "Version" header. It is the only header kept as a
		// byte array; every other value is put as a String.
		byte[] buf = { (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
		try {
			new String(buf, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		info = new AccMessage();
		Map<String, Object> headers = info.getHeaders();
		// Header values are put as decimal strings, so HeadLen is the text "92".
		headers.put("HeadLen", String.valueOf(headLen));
		headers.put("Version", buf);
		// ClientId is "2222" followed by the MD5 of the device id, so it stays the same for every
		// packet built on one device.
		headers.put("ClientId",
				"2222" + MD5Util.MD5(Filestool.getDeviceId(context)));
		// A new random UUID is generated on each call, so no two packets built here share a
		// PackageId.
		headers.put("PackageId", UUID.randomUUID().toString());
		headers.put("PackageType", String.valueOf(1));
		headers.put("Protocol", String.valueOf(1));
		headers.put("State", "ok");
		// BodyLen counts bytes in the platform default charset, not characters. Under UTF-8, "hi"
		// gives 2 and "你好" gives 6.
		headers.put("BodyLen", String.valueOf(messageBody.getBytes().length));
		headers.put("Type", String.valueOf(2));
		info.setBody(messageBody);
		return info;
	}

	/**
	 * 根据协议的格式生成AccMessage
	 * 
	 * @return
	 */

	public static AccMessage getVistorsHeartMessage(Context context,
			String messageBody) {
		// This method returns a message with the same header set as getVistorsMessage; only the
		// caller-supplied body differs.
		int headLen = 0x5C;
		AccMessage info = null;
		byte[] buf = { (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
		try {
			new String(buf, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		info = new AccMessage();
		Map<String, Object> headers = info.getHeaders();
		headers.put("HeadLen", String.valueOf(headLen));
		headers.put("Version", buf);
		headers.put("ClientId",
				"2222" + MD5Util.MD5(Filestool.getDeviceId(context)));
		headers.put("PackageId", UUID.randomUUID().toString());
		headers.put("PackageType", String.valueOf(1));
		headers.put("Protocol", String.valueOf(1));
		headers.put("State", "ok");
		// As in getVistorsMessage, this length is measured in bytes so that it matches the encoded
		// body.
		headers.put("BodyLen", String.valueOf(messageBody.getBytes().length));
		headers.put("Type", String.valueOf(2));
		info.setBody(messageBody);
		return info;
	}

	/**
	 * Wraps messageBody in a Message whose headers describe the sender, the receiver, the body
	 * length and the caller's jiaoyan value. The packet number is derived from the stored user id.
	 */
	public static Message getMessage(Context ctx, String strFrom, String strTo,
			String messageBody, int iJiaoyan) {
		String strUserid = ConfigManger.getInstance(ctx).getString("UserId");
		// With no stored UserId, the number 100000000 is used, so a packet number can still be
		// generated before login.
		if (TextUtils.isEmpty(strUserid))
			strUserid = "100000000";
		// A stored id that is not a valid long throws NumberFormatException here. The method has
		// no try block, so the exception reaches the caller.
		long lUserId = Long.valueOf(strUserid);

		Message message = null;

		message = new Message();
		Map<String, String> headers = message.getHeaders();
		headers.put("protocol", "1.01");
		// 0x38 is 56, written as the string "56".
		headers.put("head_length", String.valueOf(0x38));
		headers.put("data_type", String.valueOf(1));
		// The packet number comes from GeneratePackNumHelper using the numeric user id from above.
		headers.put("data_num", GeneratePackNumHelper.generatePackNum(lUserId));

		headers.put("from", strFrom);
		headers.put("to", strTo);
		// Byte length in the default charset. A body of "abc" gives "3".
		headers.put("body_length",
				String.valueOf(messageBody.getBytes().length));
		headers.put("jiaoyan", String.valueOf(iJiaoyan));
		message.setBody(messageBody);
		return message;
	}

	/**
	 * Turns a JSON object string into a RequestMessage parameter map without any rewriting.
	 * Compare sendJsonMessage, which also tags phones and e-mails.
	 */
	public static RequestMessage getRequestMessage(String msg) {
		RequestMessage message = null;

		message = new RequestMessage();
		message.setParameters(JSON.parseObject(msg, Map.class));
		return message;
	}

	/**
	 * 获取登陆到53kf的LGN包内容
	 * 
	 * @return
	 */
	public static String getLGNbody(Context context) {
		// Builds the LGN body from the stored account, company id, user id and numeric state, plus
		// the device id, serialized by Gson.
		Tcp53LGN lgn = new Tcp53LGN();
		String lgnString = "";
		try {
			ConfigManger manger = ConfigManger.getInstance(context);

			lgn.setAccount(manger.getString("Account"));
			lgn.setCompanyId(manger.getString("CompanyId"));
			lgn.setId6d(manger.getString("UserId"));
			lgn.setDeviceId(Filestool.getDeviceId(context));
			lgn.setState(manger.getInt("state"));
			lgn.setCmd("LGN");
			Gson gson = new Gson();

			lgnString = gson.toJson(lgn);

			Logger.d("getLGNbody" + lgnString);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure yields "", so callers must treat an empty body as "could not build".
			lgnString = "";
		}

		return lgnString;
	}

	/**
	 * 获取改变状态到53kf的STE包内容
	 * 
	 * @return
	 */
	public static String getSTEbody(Context context, int state) {
		// STE body: the stored company and user ids together with the state passed by the caller.
		Tcp53STE ste = new Tcp53STE();
		String steString = "";
		try {
			ConfigManger manger = ConfigManger.getInstance(context);

			ste.setCompanyId(manger.getString("CompanyId"));
			ste.setId6d(manger.getString("UserId"));
			ste.setState(state);
			ste.setCmd("STE");
			Gson gson = new Gson();
			steString = gson.toJson(ste);

			Logger.d("getLGNbody" + steString);

		} catch (Exception e) {
			e.printStackTrace();
			steString = "";
		}

		return steString;

	}

	/**
	 * 获取搜索到53kf的QUSR包内容
	 * 
	 * @return
	 */
	public static String getQUSRbody(Context context, String filed) {
		// QUSR body: the stored account plus the caller's query field. On failure the initial ""
		// is returned.
		Tcp53QUSR qusr = new Tcp53QUSR();
		String qusrString = "";
		try {
			ConfigManger manger = ConfigManger.getInstance(context);

			qusr.setAccount(manger.getString("Account"));
			qusr.setQuery_filed(filed);
			qusr.setCmd("QUSR");
			Gson gson = new Gson();
			qusrString = gson.toJson(qusr);

		} catch (Exception e) {
			Log.e(TAG, "getQUSRbody :" + e.toString());
		}
		return qusrString;
	}

	/**
	 * 获取搜索到53kf的QCOM包内容
	 * 
	 * @return
	 */
	public static String getQCOMbody(Context context, String filed) {
		// The org.json put calls declare JSONException, which is why this builder needs the try
		// block. Any failure leaves qcomString as "".
		String qcomString = "";
		try {
			ConfigManger manger = ConfigManger.getInstance(context);
			JSONObject starjo = new JSONObject();

			starjo.put("company_name", filed);
			starjo.put("account", manger.getString("Account"));
			starjo.put("cmd", "QCOM");
			qcomString = starjo.toString();
		} catch (Exception e) {
			Log.e(TAG, "getQCOMbody :" + e.toString());
		}
		return qcomString;
	}

	/**
	 * 获取搜索到53kf的VUSR包内容
	 * 
	 * @return
	 */
	public static String getVUSRbody(Context context, String userid,
			String account) {
		// VUSR body built only from the passed userid and account. No ConfigManger value or cmd
		// setter is used in this method.
		Tcp53VUSR vusr = new Tcp53VUSR();
		String vusrString = "";
		try {
			vusr.setAccount(account);
			vusr.setUserid(userid);

			Gson gson = new Gson();
			vusrString = gson.toJson(vusr);
		} catch (Exception e) {
			Log.e(TAG, "getVUSRbody :" + e.toString());
		}
		return vusrString;
	}

	/**
	 * 修改用户信息
	 * 
	 * @param context
	 * @param key
	 * @param value
	 * @return
	 */
	public static String getEUSRbody(Context context, String key, String value) {

		// Builds an EUSER body that changes one profile field, while resending the other two from
		// the locally stored User row.
		try {
			ConfigManger manger = ConfigManger.getInstance(context);
			JsonObject userobject = new JsonObject();

			userobject.addProperty(key, value);
			userobject.addProperty("id", UUID.randomUUID().toString());
			userobject.addProperty("cmd", "EUSER");
			userobject.addProperty("p_type", "1");
			userobject.addProperty("id6d", manger.getString("UserId"));
			// Reads every row of the User table and uses the first row as the current user's
			// stored profile.
			SqlDbMethod sql = SqlDbMethod.getInstance(CrashApplication.appContext);
			List<User> listuser = sql.SelectSQL("select * from User", null,
					new User());
			User user = null;
			// An empty list makes get(0) throw, and a null list leaves user null. In either case
			// the three known keys fail inside the try and the method returns "".
			if (listuser != null) {
				user = listuser.get(0);
			}

			// For headimg, nickname or note, the body carries all three of image, bname and note,
			// with the new value in the changed slot. For example, key "nickname" with "Tom" sends
			// bname "Tom" plus the stored note and head image. Any other key sends only key/value,
			// id, cmd, p_type and id6d.
			if (key.equals("headimg")) {

				userobject.addProperty("image", value);

				userobject.addProperty("bname", user.getNickname());
				userobject.addProperty("note", user.getNote());

			} else if (key.equals("nickname")) {
				userobject.addProperty("bname", value);
				userobject.addProperty("note", user.getNote());
				userobject.addProperty("image", user.getHeadimg());
			} else if (key.equals("note")) {
				userobject.addProperty("note", value);
				userobject.addProperty("bname", user.getNickname());
				userobject.addProperty("image", user.getHeadimg());

			}
			return userobject.toString();

		} catch (Exception e) {
			Log.e(TAG, "getEUSR: " + e.toString());
		}
		return "";
	}

	/**
	 * UORI
	 * 
	 * @param context
	 * @param guest_id
	 * @param bname
	 * @return
	 */
	public static String getUORIbody(Context context, String guest_id,
			String bname) {

		// UORI body: the stored user and company ids, plus the guest id and the name chosen by the
		// caller.
		try {
			ConfigManger manger = ConfigManger.getInstance(context);
			JsonObject userobject = new JsonObject();
			userobject.addProperty("id6d", manger.getString("UserId"));
			userobject.addProperty("companyId", manger.getString("CompanyId"));
			userobject.addProperty("guestId", guest_id);
			userobject.addProperty("name", bname);
			userobject.addProperty("cmd", "UORI");
			return userobject.toString();
		} catch (Exception e) {
			Log.e(TAG, "getEUSR: " + e.toString());
		}
		return "";
	}

	/**
	 * SIGN
	 * 
	 * @param context
	 * @return
	 */
	public static String getSIGNbody(Context context) {

		// SIGN body: only the stored account and the command name.
		try {
			ConfigManger manger = ConfigManger.getInstance(context);
			JsonObject userobject = new JsonObject();
			userobject.addProperty("account", manger.getString("Account"));
			userobject.addProperty("cmd", "SIGN");
			return userobject.toString();
		} catch (Exception e) {
			Log.e(TAG, "getSIGN: " + e.toString());
		}
		return "";
	}

	/**
	 * COT body: the stored account and the command name, built the same way as SIGN.
	 */
	public static String getCOTbody(Context context) {

		try {
			ConfigManger manger = ConfigManger.getInstance(context);
			JsonObject userobject = new JsonObject();
			userobject.addProperty("account", manger.getString("Account"));
			userobject.addProperty("cmd", "COT");
			return userobject.toString();
		} catch (Exception e) {
			Log.e(TAG, "getCOT: " + e.toString());
		}
		return "";
	}

	/**
	 * 获取搜索到53kf的TQST包内容
	 * 
	 * @param myid
	 * @param userid
	 * @return
	 */
	public static String getTQSTbody(Context context, String myid,
			String userid, String mycompanyid, String companyid, String type,
			String msg, String markid) {

		// TQST body built with no try block, so ConfigManger errors propagate. sid and dwid come
		// from the stored config, not from the parameters. Both did and talk_id are set to userid,
		// and id carries markid.
		ConfigManger manger = ConfigManger.getInstance(context);
		Map<String, String> tqst = new HashMap<String, String>();
		tqst.put("cmd", "TQST");
		tqst.put("sid", manger.getString("UserId"));
		tqst.put("did", userid);
		tqst.put("talk_id", userid);
		tqst.put("dwid", manger.getString("CompanyId"));
		tqst.put("did", userid);
		tqst.put("id", markid);
		tqst.put("type", type);
		tqst.put("msg", msg);
		tqst.put("p_type", "1");

		// fastjson converts the String map into a JSON object. Its toString gives the text sent on
		// the wire.
		return com.alibaba.fastjson.JSONObject.toJSON(tqst)
				.toString();

	}

	public static String getRLMbody(Context context, String id6d,
			String userid, String mycompanyid, String msg, String talk_id,
			String mark_id) {
		// RLM body: each parameter is copied into a Tcp53RLM field, and send_time is the current
		// time formatted by Utils.formateDateToString.
		Tcp53RLM rlm = new Tcp53RLM();
		String rlmString = "";
		try {

			rlm.setId6d(id6d);
			rlm.setCompany_id(mycompanyid);
			rlm.setGuest_id(userid);
			rlm.setRemark(msg);
			rlm.setTalk_id(talk_id);
			rlm.setSend_time(String.valueOf(Utils.formateDateToString(new Date())));
			rlm.setMarkid(mark_id);
			rlm.setCmd("RLM");
			Gson gson = new Gson();
			rlmString = gson.toJson(rlm);
		} catch (Exception e) {
			Log.e(TAG, "getrlmbody " + e.toString());
		}
		return rlmString;
	}

	public static String getAUSRbody(Context context, String userid) {
		// AUSR body: the stored account plus the user id to add.
		Tcp53AUSR ausr = new Tcp53AUSR();
		String ausrString = "";
		try {
			ConfigManger manger = ConfigManger.getInstance(context);

			ausr.setAccount(manger.getString("Account"));
			ausr.setUserid(userid);

			ausr.setCmd("AUSR");
			Gson gson = new Gson();
			ausrString = gson.toJson(ausr);
		} catch (Exception e) {
			Log.e(TAG, "getAUSRbody :" + e.toString());
		}
		return ausrString;
	}

	public static String getIBLKbody(Context context, String guestId,
			String ip, String msg, String i_type) {
		// IBLK body built without a try block. The caller's i_type value is sent as "blk_time",
		// and each call gets a fresh UUID in "id".
		ConfigManger manger = ConfigManger.getInstance(context);
		Map<String, String> map = new HashMap<String, String>();
		map.put("cmd", "IBLK");
		map.put("id6d", manger.getString("UserId"));
		map.put("dwid", manger.getString("CompanyId"));
		map.put("guest_id", guestId);
		map.put("p_type", "1");
		map.put("guest_ip", ip);
		map.put("id", UUID.randomUUID().toString());
		map.put("msg", msg);
		map.put("blk_time", i_type);
		return com.alibaba.fastjson.JSONObject.toJSON(map)
				.toString();

	}

	public static String getIULNbody(Context context, String guestid) {

		// IULN body: the stored user and company ids, the guest id, and a fresh UUID as the
		// request id.
		ConfigManger manger = ConfigManger.getInstance(context);
		Map<String, String> map = new HashMap<String, String>();
		map.put("cmd", "IULN");
		map.put("id6d", manger.getString("UserId"));
		map.put("dwid", manger.getString("CompanyId"));
		map.put("guest_id", guestid);
		map.put("p_type", "1");

		map.put("id", UUID.randomUUID().toString());
		return com.alibaba.fastjson.JSONObject.toJSON(map)
				.toString();

	}

	public static String getIVOTbody(Context context, String nickname,
			String guestid) {
		// IVOT body with a fixed status of "0" and a fresh UUID.
		Map<String, String> map = new HashMap<String, String>();

		ConfigManger manger = ConfigManger.getInstance(context);
		map.put("cmd", "IVOT");
		map.put("id6d", manger.getString("UserId"));
		map.put("dwid", manger.getString("CompanyId"));
		map.put("guest_id", guestid);
		map.put("p_type", "1");
		map.put("status", "0");
		map.put("id", UUID.randomUUID().toString());
		return com.alibaba.fastjson.JSONObject.toJSON(map)
				.toString();
	}

	public static String getACOMbody(Context context, String filed) {
		// ACOM body: the caller's value goes into company_id and the stored account into account.
		String acomString = "";
		try {
			ConfigManger manger = ConfigManger.getInstance(context);
			JSONObject starjo = new JSONObject();

			starjo.put("account", manger.getString("Account"));
			starjo.put("company_id", filed);
			starjo.put("cmd", "ACOM");
			acomString = starjo.toString();
		} catch (Exception e) {
			Log.e(TAG, "getACOMbody :" + e.toString());
		}
		return acomString;
	}

	public static String getVDTbody(Context context, String dtid,
			String curr_account, String account) {
		// VDT body. No cmd key is added here. curr_account is sent under "type", and account is
		// sent as given.
		String vdtString = "";
		try {
			JSONObject starjo = new JSONObject();

			starjo.put("dtid", dtid);
			starjo.put("type", curr_account);
			starjo.put("account", account);
			vdtString = starjo.toString();
		} catch (Exception e) {
			Log.e(TAG, "getVDTbody :" + e.toString());
		}
		return vdtString;
	}

	public static String getEDTbody(Context context, String dtid,
			String curr_account, String account, String evaluation,
			String markid, String title) {
		// EDT body. The account parameter is sent as company_id, while the "account" key holds the
		// stored account. curr_account goes under "type".
		String edtString = "";
		try {
			ConfigManger manger = ConfigManger.getInstance(context);
			JSONObject starjo = new JSONObject();

			starjo.put("account", manger.getString("Account"));
			starjo.put("dtid", dtid);
			starjo.put("type", curr_account);
			starjo.put("company_id", account);
			starjo.put("userid", manger.getString("UserId"));
			starjo.put("evaluation", evaluation);
			starjo.put("markid", markid);
			starjo.put("title", title);

			starjo.put("cmd", "EDT");
			edtString = starjo.toString();
		} catch (Exception e) {
			Log.e(TAG, "getVDTbody :" + e.toString());
		}
		return edtString;
	}

	public static String getQCDbody(String companyid) {
		// QCD body, which needs no Context because it carries only the given company id and the
		// command name.
		String qcdString = "";
		try {
			JSONObject starjo = new JSONObject();

			starjo.put("companyid", companyid);
			starjo.put("cmd", "QCD");
			qcdString = starjo.toString();
		} catch (Exception e) {
			Log.e(TAG, "getQCDbody :" + e.toString());
		}
		return qcdString;
	}

	public static String getDELRbody(Context context, String userId,
			String companyId) {
		// DELR body: the stored account, plus the user and company ids to remove. Any failure
		// returns "".
		String str;

		try {
			ConfigManger manger = ConfigManger.getInstance(context);
			JsonObject userobject = new JsonObject();
			userobject.addProperty("account", manger.getString("Account"));
			userobject.addProperty("userid", userId);
			userobject.addProperty("company_id", companyId);
			userobject.addProperty("cmd", "DELR");
			str = userobject.toString();
		} catch (Exception e) {
			str = "";
			Log.e(TAG, "getDELRbody: " + e.toString());
		}
		return str;
	}

	public static String getCompanyBody(Context context) {

		// LGC body built without a try block. It carries the stored account and the
		// TCP_serviceToken value.
		ConfigManger manger = ConfigManger.getInstance(context);
		JsonObject companybody = new JsonObject();

		companybody.addProperty("account", manger.getString("Account"));

		companybody.addProperty("token", manger.getString("TCP_serviceToken"));
		companybody.addProperty("cmd", "LGC");
		return companybody.toString();
	}

	public static String getLoginVistorsbody(Context context, String id,
			String companyId) {
		String str;
		try {
			// LGI body for the visitor connection: the caller's id and company id, the stored
			// worker_id and alias, and a fixed state of 1.
			ConfigManger manger = ConfigManger.getInstance(context);
			JsonObject loginVistorsobject = new JsonObject();
			loginVistorsobject.addProperty("cmd", "LGI");

			loginVistorsobject.addProperty("sid", id);
			loginVistorsobject.addProperty("state", 1);
			loginVistorsobject.addProperty("dwid", companyId);
			loginVistorsobject.addProperty("wkid",
					manger.getString("worker_id"));
			// Unix time in whole seconds. For example, 1234567890123 ms becomes 1234567890.
			loginVistorsobject.addProperty("time",
					new Date().getTime() / 1000);
			// rnd holds whatever Filestool.randomNumberByLeng(4) returns, so it changes on every
			// call.
			loginVistorsobject.addProperty("rnd",
					Filestool.randomNumberByLeng(4));
			loginVistorsobject.addProperty("alias", manger.getString("alias"));
			str = loginVistorsobject.toString();
		} catch (Exception e) {
			str = "";
			Log.e(TAG, "getDELRbody: " + e.toString());
		}

		return str;
	}

	public static String getLOSSbody(Context context) {
		String str;
		try {
			ConfigManger.getInstance(context);
			JsonObject userobject = new JsonObject();
			// LOSS body containing only the command name.
			userobject.addProperty("cmd", "LOSS");
			str = userobject.toString();
		} catch (Exception e) {
			str = "";
			Log.e(TAG, "getLOSSbody: " + e.toString());
		}
		return str;
	}

	public static String getLoginCommentbody(Context context, String id,
			String companyId, String ip) {
		String str;
		try {
			// CSRV body for the visitor side with state 1, the caller's id and ip, and a random
			// rnd value.
			Date date = new Date();
			long tmpd = date.getTime();

			ConfigManger.getInstance(context);
			JsonObject userobject = new JsonObject();
			userobject.addProperty("cmd", "CSRV");
			userobject.addProperty("sid", id);
			userobject.addProperty("state", 1);

			// kftmpid and time both carry the same millisecond timestamp, not seconds as in
			// getLoginVistorsbody.
			userobject.addProperty("kftmpid", tmpd);

			userobject.addProperty("time", tmpd);
			userobject.addProperty("rnd", Filestool.randomNumberByLeng(4));
			userobject.addProperty("ip", ip);
			// The object is wrapped in square brackets, so the result is a one-element JSON array
			// rather than a bare object.
			str = "[" + userobject.toString() + "]";
		} catch (Exception e) {

			str = "";
			Log.e(TAG, "getDELRbody: " + e.toString());
		}

		return str;
	}

	public static String getACLbody(Context context) {
		String str;
		try {
			// ACL body: the stored user id as sid and the stored company id as dwid.
			ConfigManger manger = ConfigManger.getInstance(context);
			JsonObject userobject = new JsonObject();
			userobject.addProperty("cmd", "ACL");
			userobject.addProperty("sid", manger.getString("UserId"));
			userobject.addProperty("dwid", manger.getString("CompanyId"));
			str = userobject.toString();
		} catch (Exception e) {
			str = "";
			Log.e(TAG, "getACLbody: " + e.toString());
		}
		return str;
	}

	public static String getQUITbody(Context context) {

		try {
			// QUIT body: the stored user and company ids, p_type "1", and a fresh UUID.
			ConfigManger manger = ConfigManger.getInstance(context);
			JsonObject userobject = new JsonObject();

			userobject.addProperty("cmd", "QUIT");
			userobject.addProperty("id6d", manger.getString("UserId"));
			userobject.addProperty("dwid", manger.getString("CompanyId"));
			userobject.addProperty("p_type", "1");
			userobject.addProperty("id", UUID.randomUUID().toString());

			return userobject.toString();
		} catch (Exception e) {

			Log.e(TAG, "getDELRbody: " + e.toString());
		}

		return "";
	}

	public static String getIVTbody(Context context, String id6d,
			String talkId, String name, String invtaion) {
		String str;
		try {
			// IVT invitation body. The id6d parameter is sent as khid, talkId as guest_ip, and
			// name as "type".
			ConfigManger manger = ConfigManger.getInstance(context);
			JsonObject userobject = new JsonObject();

			userobject.addProperty("cmd", "IVT");
			userobject.addProperty("sid", manger.getString("UserId"));
			userobject.addProperty("khid", id6d);
			userobject.addProperty("guest_ip", talkId);
			// Only an exact empty string is replaced by the invitation_session_msg resource text.
			// A null invitation is passed through to addProperty unchanged.
			userobject.addProperty("msg", "".equals(invtaion) ? context
					.getResources().getString(
							R.string.invitation_session_msg) : invtaion);

			userobject.addProperty("type", name);
			userobject.addProperty("dwid", manger.getString("CompanyId"));
			str = userobject.toString();

		} catch (Exception e) {
			str = "";
			Log.e(TAG, "getDELRbody: " + e.toString());
		}
		return str;
	}

	public static String getILGSbody(Context context, String companyId) {
		String str;
		try {
			// LGS body with state 0 for the given company. Like the CSRV body, it is wrapped as a
			// one-element JSON array.
			ConfigManger manger = ConfigManger.getInstance(context);
			JsonObject userobject = new JsonObject();
			userobject.addProperty("cmd", "LGS");
			userobject.addProperty("sid", manger.getString("UserId"));
			userobject.addProperty("state", 0);
			userobject.addProperty("dwid", companyId);
			str = "[" + userobject.toString() + "]";
		} catch (Exception e) {
			str = "";

			Log.e(TAG, "getDELRbody: " + e.toString());
		}
		return str;
	}

	public static String getICOLbody(Context context) {
		String str;
		try {
			// Sends the command name "CCOL" with p_type "2", together with the stored user and
			// company ids.
			ConfigManger manger = ConfigManger.getInstance(context);
			JsonObject userobject = new JsonObject();
			userobject.addProperty("cmd", "CCOL");
			userobject.addProperty("id6d", manger.getString("UserId"));
			userobject.addProperty("p_type", "2");
			userobject.addProperty("companyId", manger.getString("CompanyId"));
			str = userobject.toString();
		} catch (Exception e) {
			str = "";

			Log.e(TAG, "getDELRbody: " + e.toString());
		}
		return str;
	}

	public static String getCCOLbody(Context context) {
		String str;
		try {
			// Sends "GCCOL" with the stored user id, the device id and the stored company id.
			ConfigManger manger = ConfigManger.getInstance(context);
			JsonObject userobject = new JsonObject();
			userobject.addProperty("cmd", "GCCOL");
			userobject.addProperty("id6d", ConfigManger.getInstance(context)
					.getString("UserId"));
			userobject.addProperty("device_id", Filestool.getDeviceId(context));
			userobject.addProperty("companyId", manger.getString("CompanyId"));
			str = userobject.toString();
		} catch (Exception e) {
			str = "";

			Log.e(TAG, "getDELRbody: " + e.toString());
		}
		return str;
	}

	public static String getGUIbody(Context context) {
		String str;
		try {
			// GUI body: only the stored user id under "userid".
			ConfigManger manger = ConfigManger.getInstance(context);
			JsonObject userobject = new JsonObject();
			userobject.addProperty("cmd", "GUI");
			userobject.addProperty("userid", manger.getString("UserId"));
			str = userobject.toString();
		} catch (Exception e) {
			str = "";

			Log.e(TAG, "getGUIbody: " + e.toString());
		}
		return str;
	}

	public static String getSUIbody(Context context) {
		String str;
		try {
			// SUI body: the stored user id, account and company id, with role fixed to "kefu".
			ConfigManger manger = ConfigManger.getInstance(context);
			JsonObject userobject = new JsonObject();
			userobject.addProperty("cmd", "SUI");
			userobject.addProperty("userid", manger.getString("UserId"));
			userobject.addProperty("account", manger.getString("Account"));
			userobject.addProperty("companyid", manger.getString("CompanyId"));

			userobject.addProperty("role", "kefu");
			str = userobject.toString();

		} catch (Exception e) {
			str = "";

			Log.e(TAG, "getGUIbody: " + e.toString());
		}
		return str;
	}

	public static String getCLMbody(Context context, String talkids) {
		String str;
		try {
			// CLM body: the stored company id and the talkids string, sent exactly as the caller
			// formatted it.
			ConfigManger manger = ConfigManger.getInstance(context);
			JsonObject userobject = new JsonObject();
			userobject.addProperty("cmd", "CLM");
			userobject.addProperty("company_id", manger.getString("CompanyId"));
			userobject.addProperty("talk_id", talkids);
			str = userobject.toString();

		} catch (Exception e) {
			str = "";

			Log.e(TAG, "getCLMbody: " + e.toString());
		}
		return str;
	}

	public static String getILSTbody(Context context) {
		String str;
		try {
			// ILST body: the stored user and company ids with p_type "1".
			ConfigManger manger = ConfigManger.getInstance(context);
			JsonObject ilstobject = new JsonObject();
			ilstobject.addProperty("cmd", "ILST");
			ilstobject.addProperty("id6d", manger.getString("UserId"));
			ilstobject.addProperty("dwid", manger.getString("CompanyId"));
			ilstobject.addProperty("p_type", "1");

			str = ilstobject.toString();

		} catch (Exception e) {
			str = "";

			Log.e(TAG, "getILSTbody: " + e.toString());
		}

		return str;
	}

	public static String getISWHbody(Context context, String did,
			String swh_type, String guest_id) {
		String str;
		try {
			// ISWH body. The stored user id goes in sid6d and the did parameter in did6d, along
			// with the guest id, the swh_type and a fresh UUID.
			ConfigManger manger = ConfigManger.getInstance(context);
			JsonObject ilstobject = new JsonObject();
			ilstobject.addProperty("cmd", "ISWH");
			ilstobject.addProperty("sid6d", manger.getString("UserId"));
			ilstobject.addProperty("id", UUID.randomUUID().toString());
			ilstobject.addProperty("did6d", did);
			ilstobject.addProperty("dwid", manger.getString("CompanyId"));
			ilstobject.addProperty("guest_id", guest_id);
			ilstobject.addProperty("swh_type", swh_type);
			ilstobject.addProperty("p_type", "1");
			str = ilstobject.toString();

		} catch (Exception e) {
			str = "";

			Log.e(TAG, "getISWHbody: " + e.toString());
		}

		return str;
	}

	/*
	 * 获取带机器人ID和访客ID的ISRT包内容
	 */
	public static String getISRTbody(Context context, String robotid,
			String did) {
		String str;
		try {
			// ISRT body linking a robot id to a guest. p_type is added as the JSON number 1 rather
			// than the string "1" used by most other builders.
			ConfigManger manger = ConfigManger.getInstance(context);
			JsonObject ilstobject = new JsonObject();
			ilstobject.addProperty("cmd", "ISRT");
			ilstobject.addProperty("id6d", manger.getString("UserId"));

			ilstobject.addProperty("robot_id", robotid);
			ilstobject.addProperty("guest_id", did);
			ilstobject.addProperty("p_type", 1);
			ilstobject.addProperty("dwid", manger.getString("CompanyId"));
			str = ilstobject.toString();

		} catch (Exception e) {
			str = "";

			Log.e(TAG, "getISRTbody: " + e.toString());
		}

		return str;
	}

	public static String getSTQBody(Context context, String question1,
			String answer1, String question2, String answer2) {
		String result = "";
		try {
			// STQ body: the stored account plus two question-and-answer pairs, each URL-encoded as
			// UTF-8.
			ConfigManger manger = ConfigManger.getInstance(context);
			JsonObject stqJsonObject = new JsonObject();
			stqJsonObject.addProperty("account", manger.getString("Account"));
			// URL encoding turns "a b" into "a+b" and "你" into "%E4%BD%A0" before the value goes
			// into the JSON.
			stqJsonObject.addProperty("question1",
					URLEncoder.encode(question1, "utf-8"));
			stqJsonObject.addProperty("answer1",
					URLEncoder.encode(answer1, "utf-8"));
			stqJsonObject.addProperty("question2",
					URLEncoder.encode(question2, "utf-8"));
			stqJsonObject.addProperty("answer2",
					URLEncoder.encode(answer2, "utf-8"));

			stqJsonObject.addProperty("cmd", "STQ");

			result = stqJsonObject.toString();
		} catch (Exception e) {
			// A null question or answer makes URLEncoder.encode throw. That failure lands here,
			// and the method returns "".
			e.printStackTrace();
			result = "";
		}
		return result;
	}

}
