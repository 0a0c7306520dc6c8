/*
 * Tracks packages stored for resending over an Apache MINA session and handles the answers to
 * them, using one static map keyed by each package's PackageId header. parseTcpAccMessage handles
 * incoming packages: a PackageType 2 package is an acknowledgement and clears its map entry, and
 * any other package yields the cmd field of its JSON body. parseTcpMessageAndAnswer writes a
 * PackageType 2 reply for a received package. addMessageList stores a package and starts
 * Tcp53AccAnswerThread when it is not alive, and that thread resends whatever stays in the map.
 * setContext must run before a reply is built, because the reply reads its ids from configuration
 * through the static context.
 */
package com.kf.visitors.service;

import android.content.Context;
import android.util.Log;

import com.galvatro.android53kf.utils.ConfigManger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.session.IoSession;
import org.json.JSONException;
import org.json.JSONObject;

public class Tcp53AccAnswerHelper {

    private static final String TAG = "Tcp53AccAnswerHelper";
    /**
     * Application context shared by every instance; it is null until setContext runs.
     */
    private static Context mcontext;
    private static Tcp53AccAnswerHelper accAnswerHelper;

    public static Tcp53AccAnswerHelper getInstance() {
        if (accAnswerHelper == null) {
            accAnswerHelper = new Tcp53AccAnswerHelper();
        }
        return accAnswerHelper;
    }
    /**
     * 消息集合
     */
    public static Map<String, Tcp53AccAnswerMessage> accAnswerMessageMap = new ConcurrentHashMap<String, Tcp53AccAnswerMessage>();
    public void setContext(Context context) {
        // The application context outlives any Activity passed in, so this static field does not
        // keep that Activity reachable.
        mcontext = context.getApplicationContext();
    }

    public Map<String, Tcp53AccAnswerMessage> getaccAnswerMessageMap() {
        // Returns the live map, not a copy; Tcp53AccAnswerThread iterates it while other callers
        // add and remove entries, which ConcurrentHashMap allows without
        // ConcurrentModificationException.
        return accAnswerMessageMap;
    }

    /**
     * 添加应答消息
     *
     * @param message
     */
    public void addAnswerMessage(Tcp53AccAnswerMessage message) {
        // The key is the PackageId header (a UUID); a missing id throws and nothing is stored. A
        // repeated id replaces the earlier entry.
        String packageId = message.getAccMessage().getHeaders("PackageId");
        accAnswerMessageMap.put(packageId, message);
    }



    /**
     * @param
     * @return 返回: cmd
     * <p/>
     * 描述: 解析接收的回应消息 包 删除之前发送 包
     */
    public String parseTcpAccMessage(AccMessage parseMSG) {
        // cmd stays null for acknowledgements and for any failure, and callers read null as
        // nothing to dispatch.
        String cmd = null;
        try {
            // A missing or non-numeric PackageType throws here, so the outer catch returns null.
            int packageType = Integer.valueOf(parseMSG.getHeaders("PackageType"));
            // 回应消息
            if (packageType == 2) {
                //获取 id 移除该回应包
                removeMessage(parseMSG);
                Log.e(TAG, "this is a data = 2");
            }
            //2.正常包
            else {
                try {
                    JSONObject jsonB = new JSONObject(parseMSG.getBody());
                    cmd = jsonB.getString("cmd");
                }catch (JSONException js){
                    // The body is not a JSON object, so its first and last characters are cut off
                    // to unwrap a one-element array: [{"cmd":"ACC"}] becomes {"cmd":"ACC"} and
                    // yields ACC. A failure here reaches the outer catch.
                    String acc = parseMSG.getBody().substring(1,parseMSG.getBody().length()-1);
                    JSONObject jsonB = new JSONObject(acc);
                    cmd = jsonB.getString("cmd");
                }



            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG,  "parseTcpMessage " + e.toString());
        }
        return cmd;
    }

    /**
     * 根据收到的消息封装应答包并发送
     *
     * @param
     * @return 返回: boolean
     */
    public boolean parseTcpMessageAndAnswer(IoSession mio, AccMessage parseMSG) {
        boolean bParse = false;
        try {
            if (mio != null) {
                // The reply starts as a clone of the received package, so headers not overwritten
                // below, such as PackageId, carry into it; parseTcpAccMessage likewise matches
                // acknowledgements by PackageId.
                AccMessage answerMessage = parseMSG.clone();
                answerMessage.getHeaders().put("PackageType", String.valueOf(2));
                answerMessage.getHeaders().put("BodyLen", String.valueOf(0));
                answerMessage.getHeaders().put("Protocol", String.valueOf(1));
                JSONObject json = new JSONObject();
                json.put("cmd", "TGET");
                // sid and dwid come from the UserId and CompanyId settings, read through the
                // static context that setContext fills.
                json.put("sid",  ConfigManger.getInstance(mcontext).getString("UserId"));
                json.put("dwid", ConfigManger.getInstance(mcontext).getString("CompanyId"));
                answerMessage.setBody(json.toString());
                mio.write(answerMessage);
                // true means only that write was called; MINA completes the write asynchronously
                // and its outcome is not checked here.
                bParse = true;
            }

        } catch (Exception e) {
            Log.e(TAG,  "parseTcpMessageAndAnswer " + e.toString());
        }
        return bParse;
    }

    /**
     * 添加接收到信息的 消息
     *
     * @param parseMSG
     */
    public void addMessageList(IoSession mio, AccMessage parseMSG) {

        try {
            // Any exception, including a missing PackageType, is swallowed by the empty catch, and
            // the package is then neither stored nor resent.
            int packageType = Integer.valueOf(parseMSG.getHeaders("PackageType"));
            // 回应消息
            if (packageType == 2) {
                Log.e(TAG, "应答包发送：" +parseMSG.getHeaders("PackageType"));
            }
            else {
                // Keyed by PackageId, as the acknowledgement's removeMessage looks it up. A
                // package already waiting is not stored again.
                String packageId = parseMSG.getHeaders("PackageId");
                if (!accAnswerMessageMap.containsKey(packageId)) {
                    Tcp53AccAnswerThread answerThread = Tcp53AccAnswerThread.getInstance();
                    answerThread.setContext(mcontext);
                    answerThread.setIo(mio);
                    Tcp53AccAnswerMessage waitingMessage = new Tcp53AccAnswerMessage(1, System.currentTimeMillis(), parseMSG);
                    accAnswerMessageMap.put(packageId, waitingMessage);
                    Log.e(TAG, "isrun:" + answerThread.isAlive() + "   isstart:" + answerThread.isStart());
                    //如果线程没有运行则开始运行 TCP Send
                    if (!answerThread.isAlive()) {
                        // A finished thread can't start again; getInstance builds and starts a new one.
                        answerThread.setStart(false);
                        Tcp53AccAnswerThread.getInstance().setIo(mio);
                    }

                }

            }
        } catch (Exception e) {
        }



    }

    /**
     * 移除某条消息
     *
     * @return
     */
    public boolean removeMessage(AccMessage message) {
        Log.e(TAG, "removeAccMessage-->> size:" + Tcp53AccAnswerHelper.getInstance().getaccAnswerMessageMap().size());
        // Returns true only if an entry with that PackageId existed.
        Tcp53AccAnswerMessage removed = Tcp53AccAnswerHelper.getInstance().getaccAnswerMessageMap().remove(message.getHeaders("PackageId"));
        Log.e(TAG, "removeAccMessage-->> size:" + Tcp53AccAnswerHelper.getInstance().getaccAnswerMessageMap().size());
        return (removed != null);
    }
}
