/*
 * Netty inbound handler for the customer-service TCP link. On connect it sends a zlib-compressed
 * JSON LGN login frame. Each inbound frame is inflated and parsed, and every command in its datas
 * field becomes an android.os.Message posted to the Handler held by a Tcp53MinaIoDisposeHandler.
 * One shared instance lives in a static field: getInstance swaps in the latest Context and passes
 * it to Tcp53AnswerHelper, and channelRead0 builds the dispose handler from that Context the first
 * time it is needed. Frames with p_type 1 are acknowledged back to the server, and connect and
 * disconnect toggle static flags on Tcp53ConnectService.
 */
package com.galvatro.android53kf.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.orhanobut.logger.Logger;
import com.galvatro.android53kf.Tcp53Service.Tcp53AnswerHelper;
import com.galvatro.android53kf.Tcp53Service.Tcp53ConnectService;
import com.galvatro.android53kf.Tcp53Service.Tcp53MinaIoDisposeHandler;
import com.galvatro.android53kf.activity.loginmodule.LoginActivity;
import com.galvatro.android53kf.activity.main.Main53kf;
import com.galvatro.android53kf.entities.RequestMessage;
import com.galvatro.android53kf.log.CrashApplication;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Constants;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.utils.TcpTools;
import com.galvatro.android53kf.utils.ZLibUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sharable is needed so Netty accepts this single static instance in more than one pipeline; a
 * non-sharable handler added to a second pipeline is rejected.
 */
@ChannelHandler.Sharable
public class TimeClientHandler extends SimpleChannelInboundHandler {
    private static final String TAG = "TimeClientHandler";
    /**
     * Resolved once, when the instance is built, from the application context rather than the
     * context passed to getInstance; it supplies UserId, CompanyId and cloud_host_http_port.
     */
    ConfigManger configManger = ConfigManger.getInstance(CrashApplication.appContext);
    private static TimeClientHandler timeClientHandler;

    private Context context;

    /**
     * Creates the instance on the first call only, but overwrites its context on every call, so
     * the most recent caller's Context is used for later reads, activity starts and the lazily
     * built dispose handler.
     */
    public static TimeClientHandler getInstance(Context context) {
        if (timeClientHandler == null) {
            timeClientHandler = new TimeClientHandler();
        }
        timeClientHandler.context = context;
        Tcp53AnswerHelper.getInstance().setContext(context);
        return timeClientHandler;
    }

    /**
     * Receives every decoded command; it can be injected through setHandler, otherwise
     * channelRead0 creates it on the first read.
     */
    private Tcp53MinaIoDisposeHandler handler;

    public Tcp53MinaIoDisposeHandler getHandler() {
        return handler;
    }

    /**
     * Once a handler is set here, channelRead0 skips its lazy creation.
     */
    public void setHandler(Tcp53MinaIoDisposeHandler handler) {
        this.handler = handler;
    }


    /**
     * Passes the throwable on to the next handler in the pipeline before logging; nothing here
     * closes the channel.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
            throws Exception {
        super.exceptionCaught(ctx, cause);
        Log.i(TAG, "exceptionCaught");
    }

    /**
     * Login handshake, sent as soon as the TCP connection is up. The map is turned into JSON,
     * encoded as UTF-8 and zlib-compressed, which is the framing channelRead0 undoes on the way
     * in.
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        Map<String, Object> map = new HashMap();
        map.put("cmd", "LGN");
        map.put("id6d", configManger.getString("UserId"));
        map.put("dwid", configManger.getString("CompanyId"));
        map.put("system", "android");
        map.put("isHasAppVersion", "1");
        // The token field carries the UserId value, the same value as id6d.
        map.put("token", configManger.getString("UserId"));
        map.put("device_id", Filestool.getDeviceId(CrashApplication.appContext));
        // Each login frame gets a fresh random id.
        map.put("id", UUID.randomUUID().toString());
        map.put("p_type", "1");

        byte[] compress = ZLibUtils.compress(JsonMessageUtils.MapToJsonString(map).getBytes("utf-8"));
        System.out.println(compress.length);
        // copiedBuffer puts a copy of the compressed bytes into a ByteBuf so the bytes can be
        // written to the channel.
        ByteBuf resp = Unpooled.copiedBuffer(compress);
        ctx.writeAndFlush(resp);
        // The link is marked connected as soon as the login write is issued, not when the server
        // answers LGN.
        Tcp53ConnectService.isConnect = true;
        Log.i(TAG, "channelActive");
    }


    /**
     * Each frame must arrive as a byte[] holding zlib-compressed UTF-8 JSON; an earlier pipeline
     * stage has to produce that type, or the cast below fails.
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Lazy creation uses the Context last given to getInstance. If the constructor throws, the
        // exception is only logged and handler stays null.
        if (null == handler) {
            try {
                handler = new Tcp53MinaIoDisposeHandler(context);
            } catch (Exception e) {
                Logger.d("DaemonService SQSThaha catch" + handler);
                e.printStackTrace();
            }
        }
        // Inflating and then decoding as UTF-8 mirrors the encoding channelActive uses.
        byte[] tcpData = (byte[]) msg;
        byte[] decompress = ZLibUtils.decompress(tcpData);
        String message = new String(decompress, "utf-8");
        Log.i(TAG, message);
        RequestMessage requestMessage = JsonMessageUtils.parse2RequestMessage(message);
        Log.i("-TimeClientHandler的cmd", requestMessage.toString());
        // p_type, id and datas are top-level parameters of the frame. When datas is empty, no
        // items are dispatched and only the p_type handling further down runs.
        String p_type = requestMessage.getParameter("p_type");
        String id = requestMessage.getParameter("id");
        String datas = requestMessage.getParameter("datas");
        // datas holds either one command object or an array of them. For example, {"cmd":"GET"}
        // becomes [{"cmd":"GET"}], so the loop treats both forms the same way; text that already
        // starts with a bracket is left as it is.
        if (!TextUtils.isEmpty(datas)) {
            if (!datas.startsWith("[") && !datas.startsWith("]")) {
                datas = "[" + datas + "]";
            }
            JSONArray jsonArray = new JSONArray(datas);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // org.json getString throws if an item has no cmd key, which ends the read for the
                // rest of the frame; the isEmpty check only skips an empty string.
                String cmd = jsonObject.getString("cmd");
                if (!TextUtils.isEmpty(cmd)) {
                    Log.i("-TimeClientHandl的cmd消息", cmd.toString());
                    // A pooled Message is obtained for each item and carries that item's own JSON
                    // as obj; its what is chosen from the cmd below before the message is sent.
                    Message msgTcp = handler.getHandler().obtainMessage();
                    msgTcp.obj = jsonObject.toString();
                    if (cmd.equals("LGN")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_LGN;
                        Log.i("--收到登录lgn的参数", msgTcp.toString());
                        // The server's isLogin value is stored as the int preference "state", and
                        // isLgn is cleared. A non-numeric isLogin makes parseInt throw here.
                        ConfigManger.getInstance(context).setInt("state", Integer.parseInt(jsonObject.getString("isLogin")));
                        ConfigManger.getInstance(context).setBool("isLgn", false);
                    } else if (cmd.equals("GET")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_GET;
                    } else if (cmd.equals("QUSR")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_QUSR;
                    } else if (cmd.equals("QCOM")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_QCOM;
                    } else if (cmd.equals("COT")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_COT;
                    } else if (cmd.equals("VUSR")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_VUSR;
                    } else if (cmd.equals("EUSER")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_EUSR;
                    } else if (cmd.equals("SIGN")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_SIGN;
                    } else if (cmd.equals("AQST")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_AQST;
                    } else if (cmd.equals("TQST")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_TQST;
                    } else if (cmd.equals("AUSR")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_AUSR;
                    } else if (cmd.equals("LMSG")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_LMSG;
                    } else if (cmd.equals("PDT")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_PDT;
                    } else if (cmd.equals("VDT")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_VDT;
                    } else if (cmd.equals("ACOM")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_ACOM;
                    } else if (cmd.equals("EDT")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_EDT;
                    } else if (cmd.equals("NCO")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_NCO;
                    } else if (cmd.equals("QCD")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_QCD;
                    } else if (cmd.equals("DELR")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_DELR;
                    } else if (cmd.equals("LGC")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_LGC;
                    } else if (cmd.equals("SRV")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_SRV;
                    } else if (cmd.equals("CLNK")) {
                        Logger.d("53KFACCLNK");
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_CLNK;
                    } else if (cmd.equals("CULN")) {
                        Logger.d("53KFACCULN");
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_CULN;
                    } else if (cmd.equals("IQST")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_IQST;
                    } else if (cmd.equals("GUI")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_GUI;
                    } else if (cmd.equals("SUI")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_SUI;
                    } else if (cmd.equals("QLM")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_QLM;
                    } else if (cmd.equals("RLM")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_RLM;
                    } else if (cmd.equals("LOT")) {
                        // Logout stops the connection service, opens LoginActivity in a new,
                        // cleared task from the stored context, and finishes the main activity if
                        // one is registered.
                        Logger.d("退出登录: Tcp53MinaIoHandlerAdapter/messageReceived()/207");
                        Filestool.TryStopService(context, Tcp53ConnectService.class.getName());
                        Intent intentstartLoginActivity = new Intent();
                        // NEW_TASK is required when the context is not an Activity; CLEAR_TASK
                        // empties the existing back stack, so Back cannot return to the logged-in
                        // screens.
                        intentstartLoginActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intentstartLoginActivity.setClass(context, LoginActivity.class);
                        context.startActivity(intentstartLoginActivity);
                        if (Main53kf.getMain53Activity() != null) {
                            Main53kf.getMain53Activity().finish();
                        }
                    } else if (cmd.equals("FBK")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_FBK;
                    } else if (cmd.equals("STE")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_STE;
                    } else if (cmd.equals("UORI")) {
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_UORI;
                    } else if (cmd.equals("ILST")) {//非一路通
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_ILST;
                    } else if (cmd.equals("ISWO")) {//非一路通上班、下班
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_ISWO;
                    } else if (cmd.equals("ISWI")) {//非一路通上班、下班
                        Log.i("----ISWI", msgTcp.toString());
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_ISWI;
                    } else if (cmd.equals("TOQST")) {//管理员给一路通，一路通客户申请静默客服判断是否在线
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_TOQST;
                    } else if (cmd.equals("TOSWH")) {//管理员给一路通，让一路通客户下班
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_TOSWH;
                    } else if (cmd.equals("CCOL")) {//当管理员修改公司或者系类信息的时候提醒客服重新获取公司状态
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_CCOL;
                        //开子线程掉一路通查询其他公司消息接口
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                FormBody requestBodyPost = new FormBody.Builder()
                                        .add("id6d", configManger.getString("UserId"))
                                        .add("cmd", "GCCOL")
                                        .add("device_id", Filestool.getDeviceId(context))
                                        .add("companyId", configManger.getString("CompanyId"))
                                        .build();
                                // The URL is the constant base with the stored
                                // cloud_host_http_port appended, and a new OkHttpClient is built
                                // for each request.
                                Request request = new Request.Builder()
                                        .url(Constants.ZHUANGTAIBIANGENG + configManger.getString("cloud_host_http_port"))
                                        .post(requestBodyPost)
                                        .build();
                                Log.i("----duankou", Constants.ZHUANGTAIBIANGENG + configManger.getString("cloud_host_http_port"));
                                try {
                                    Response response = new OkHttpClient().newCall(request).execute();
                                    String Result = response.body().string();
                                    Log.i("----resultkflist", Result);
                                } catch (IOException e) {
                                    Log.i("---e", e.toString());
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } else if (cmd.equals("IIOK")) {//出现网络链接问题，客服下班，收到此消息上班
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_IIOK;
                        Log.i("----IIOK", msgTcp.toString());
                    } else if (cmd.equals("STQ")) {//客服查询员工排队信息，收到此消息需要向客户返回0,0
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_STQ;
                    } else if (cmd.equals("GAI")) {//听云统计endUser多次没回复的情况下，所有客服都去申请接待
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_GAI;
                    } else if (cmd.equals("CCDT")) {//当管理员修改公司或者系类信息的时候提醒客服重新获取系类状态
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_CCDT;
                    } else if (cmd.equals("CVOT")) {//当添加变量的时候提醒客服修改变量
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_CVOT;
                    } else if (cmd.equals("CBLK")) {//当添加黑名单的时候删除endUser信息
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_CBLK;
                    } else if (cmd.equals("MCULN")) {//管理员加或修改成员名称
                        Logger.d("KF53MCULN");
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_MCULN;
                    } else if (cmd.equals("CIOK")) {//增加员工系统消息 切换状态
                        Logger.d("53KFACCIOK" + msgTcp);
                    } else if (cmd.equals("ILOK")) {//离线消息等待完毕
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_ILOK;
                        Log.i("----ILOK", msgTcp.toString());
                    } else if (cmd.equals("IULN")) {//增加员工系统消息 员工名称修改
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_IULN;
                    } else if (cmd.equals("ICOL")) {//增加员工系统消息 切换状态
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_ICOL;
                    } else if (cmd.equals("QUIT")) {//A12客服请求结束会话
                        msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_QUIT;
                    }
                    // Every item with a non-empty cmd reaches this send, including items whose cmd
                    // matched none of the branches above.
                    handler.getHandler().sendMessage(msgTcp);
                }
            }
        }
        // For p_type 1, the frame's id goes back to the server through TcpTools.response with
        // "GET", after all items have been dispatched.
        if (p_type.equals("1")) {
            TcpTools.response(ctx, id, "GET");
        }
        // p_type "2" frames are parsed again as a whole. Only a top-level TQST is forwarded: it is
        // the server's ack of a sent message, so it takes an AQST item's what, with the full frame
        // text as obj.
        if (p_type.equals("2")) {
            // Parsed with fastjson here rather than org.json, because the top-level cmd is read
            // from the whole frame and not from datas.
            com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) JSON.parse(message);
            if (jsonObject.containsKey("cmd")) {
                String cmd = jsonObject.getString("cmd");
                if (cmd.equals("TQST")) {
                    Message msgTcp = handler.getHandler().obtainMessage();
                    msgTcp.what = Tcp53MinaIoDisposeHandler.Handler_AQST;
                    msgTcp.obj = message;
                    handler.getHandler().sendMessage(msgTcp);
                }
            }
        }
    }

    /**
     * On disconnect, both static flags on Tcp53ConnectService are cleared before the event is
     * passed on down the pipeline.
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        Tcp53ConnectService.isConnect = false;
        Tcp53ConnectService.mHasNetWork = false;
        Log.i(TAG, "channelInactive");
        super.channelInactive(ctx);
    }
}
