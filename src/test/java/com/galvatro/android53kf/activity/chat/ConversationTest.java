package com.galvatro.android53kf.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.Entities.ChatMsgEntity;
import com.galvatro.android53kf.SqlliteDB.SqlDbMessage;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.SqlliteDB.SqlDbOpenHelper;
import com.galvatro.android53kf.SqlliteDB.SqlDbRelation;
import com.galvatro.android53kf.SqlliteDB.SqlDbUser;
import com.galvatro.android53kf.Tcp53Service.Tcp53ConnectService;
import com.galvatro.android53kf.Tcp53Service.Tcp53MinaIoChatDisposeHandler;
import com.galvatro.android53kf.Tcp53Service.TcpReceiver;
import com.galvatro.android53kf.activity.fragment.TalkHistoryInfoActivity;
import com.galvatro.android53kf.activity.loginmodule.LoginActivity;
import com.galvatro.android53kf.activity.loginmodule.LoginModuleTest;
import com.galvatro.android53kf.activity.main.Main53kf;
import com.galvatro.android53kf.handler.TimeClientHandler;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.DownResHelper;
import com.galvatro.android53kf.utils.Upload;
import com.galvatro.android53kf.widget.ListViewCanRefresh;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StandInServer;

/**
 * The conversations of a logged-in agent against the stand-in: the talk list, the chat screen
 * (sending, receiving media, phrases, ending), the transfer and the chat history.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    private StandInServer server;
    private Application app;
    private ConfigManger config;
    private ServiceController<Tcp53ConnectService> service;
    private Main53kf main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app's singletons outlive a test; each test makes them anew on its own preferences,
        // database and connection.
        for (Class<?> type : new Class<?>[]{SqlDbMessage.class, SqlDbUser.class, SqlDbRelation.class,
                TimeClientHandler.class, Tcp53MinaIoChatDisposeHandler.class, DownResHelper.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && (field.getType() == type || field.getType() == SqlDbOpenHelper.class
                        || field.getName().equals("handler"))) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Tcp53MinaIoChatDisposeHandler.getLeaveList().clear();
        Tcp53ConnectService.isConnect = false;
        Tcp53ConnectService.messageList.clear();
        // Robolectric hands ordered broadcasts to one shared object of a manifest receiver and sets
        // its result when the broadcast is sent, so two queued together (a talk's start and its
        // first words) would finish one result twice. A device makes a receiver per broadcast.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof TcpReceiver) app.unregisterReceiver(w.broadcastReceiver);
        }
        IntentFilter sqst = new IntentFilter("53kf.action.SQST");
        sqst.setPriority(1000);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                goAsync();
                new TcpReceiver().onReceive(context, intent);
            }
        }, sqst);
        config = LoginModuleTest.freshSingletons(app);
        // Port 80 may be held for a while by another run of the stand-in on this machine.
        for (int i = 0; server == null; i++) {
            try {
                server = LoginModuleTest.startStandIn();
            } catch (BindException e) {
                if (i == 30) throw e;
            }
        }
        // The agent logs in; Main53kf opens and the main channel's service runs.
        config.setInt("isFirstIn", 1);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_account_edt)).setText("kefu1");
        ((TextView) login.findViewById(R.id.login_password_edt)).setText("kefu1abc");
        login.findViewById(R.id.login_btn).performClick();
        main = Robolectric.buildActivity(Main53kf.class, nextStarted(Main53kf.class)).setup().get();
        service = Robolectric.buildService(Tcp53ConnectService.class).create().startCommand(0, 1);
        waitFor(() -> rows("select * from User where userid=?", "10001").size() > 0);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        if (server != null) server.stop();
    }

    @Test
    public void listShowsAStoredChatWithItsUnreadCountAndOpeningItMarksItRead() throws Exception {
        String khid = visitorSays(arrive(), "你好");
        say(khid, "在吗");
        waitFor(() -> rows("select * from Message where sid=? and msg=?", khid, "在吗").size() > 0);

        ListView list = (ListView) main.findViewById(R.id.talkWithFriends_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 && "2".equals(badge(list)));
        // Both texts count; the talk's start notice doesn't.
        assertEquals("2", ((TextView) main.findViewById(R.id.main53kf_talk_num)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent chat = nextStarted(ChatFriend.class);
        assertEquals(khid, chat.getStringExtra("userid"));
        assertEquals(2, chat.getIntExtra("isLeave", 0));
        assertEquals(0, rows("select * from Message where sid=? and did=? and isread=0", khid, "10001").size());
        assertEquals(View.GONE, main.findViewById(R.id.main53kf_talk_num).getVisibility());
    }

    @Test
    public void aSentTextGetsTheServerAck() throws Exception {
        String khid = visitorSays(arrive(), "在吗");
        ChatFriend chat = openChat(khid);
        ((TextView) chat.findViewById(R.id.chatFriend_message_edt)).setText("有的，请问要什么尺码？");
        chat.findViewById(R.id.chatFriend_sendmessage).performClick();
        // The row goes out when the list draws it, and the ack marks it sent.
        waitFor(() -> rows("select * from Message where did=? and msg=? and issend=1", khid, "有的，请问要什么尺码？").size() == 1);
        ListView list = (ListView) chat.findViewById(R.id.chatFriend_listview);
        waitFor(() -> lastRow(list).findViewById(R.id.item_chat_bar).getVisibility() == View.GONE);
        assertEquals(View.GONE, lastRow(list).findViewById(R.id.item_chat_msg_failed).getVisibility());
        assertTrue(serverMessages(khid).contains("有的，请问要什么尺码？"));
    }

    @Test
    public void aReceivedPictureAndVoiceMessageLandInTheChat() throws Exception {
        String khid = visitorSays(arrive(), "看看这个");
        ChatFriend chat = openChat(khid);
        String picture = uploaded("src/main/res/drawable/b1.png", 1);
        File amr = File.createTempFile("voice", ".amr");
        FileOutputStream out = new FileOutputStream(amr);
        out.write("#!AMR\n".getBytes("US-ASCII"));
        out.write(new byte[320]);
        out.close();
        String voice = uploaded(amr.getPath(), 2);
        say(khid, "[IMG]" + picture + "[/IMG]");
        say(khid, "[voice]" + voice + "[/voice]");

        ListView list = (ListView) chat.findViewById(R.id.chatFriend_listview);
        waitFor(() -> types(list).contains("2") && types(list).contains("3"));
        View pictureRow = rowOfType(list, "2");
        assertNotNull(((ImageView) pictureRow.findViewById(R.id.item_chatImage_imgv)).getDrawable());
        View voiceRow = rowOfType(list, "3");
        assertTrue(((TextView) voiceRow.findViewById(R.id.item_chatmsg_textv)).getText().toString().endsWith("\""));
        assertEquals(1, rows("select * from Message where sid=? and type='2'", khid).size());
        assertEquals(1, rows("select * from Message where sid=? and type='3'", khid).size());
    }

    @Test
    public void endChatSendsIulnAndTheChatShowsOffline() throws Exception {
        String khid = visitorSays(arrive(), "好的，谢谢");
        ChatFriend chat = openChat(khid);
        chat.findViewById(R.id.end_chat_option).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_ensure).performClick();

        ListView list = (ListView) chat.findViewById(R.id.chatFriend_listview);
        waitFor(() -> "系统提示:对方已经离线".equals(((ChatMsgEntity) list.getAdapter()
                .getItem(list.getAdapter().getCount() - 1)).getMsg()));
        waitFor(() -> "系统提示:对方已经离线".equals(((TextView) lastRow(list)
                .findViewById(R.id.item_chattime_tv)).getText().toString()));
        // Offline now: ending again only says that the talk is over.
        chat.findViewById(R.id.end_chat_option).performClick();
        assertEquals("对话已结束", ShadowToast.getTextOfLatestToast());
        assertTrue(serverMessages(khid).contains("\"status\":\"4\""));
    }

    @Test
    public void aTransferToTheSecondAgentReportsSuccess() throws Exception {
        String khid = visitorSays(arrive(), "我要售后");
        ChatFriend chat = openChat(khid);
        chat.findViewById(R.id.fragmenttitile_saveflag_btn).performClick();
        Intent transferIntent = nextStarted(ChatTransfer.class);
        ChatTransfer transfer = Robolectric.buildActivity(ChatTransfer.class, transferIntent).setup().get();
        ExpandableListView groups = (ExpandableListView) transfer.findViewById(R.id.customservice_list);
        waitFor(() -> groups.getExpandableListAdapter().getGroupCount() > 0);
        assertEquals("客服小王", ((Map<?, ?>) groups.getExpandableListAdapter().getChild(0, 0)).get("workername"));
        groups.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        groups.performItemClick(groups.getChildAt(1), 1, 0);
        transfer.findViewById(R.id.custem_sevice_commit).performClick();

        Intent back = nextStarted(ChatFriend.class);
        assertEquals("转接成功", ShadowToast.getTextOfLatestToast());
        assertEquals(khid, back.getStringExtra("userid"));
        assertEquals(chat.getIntent().getStringExtra("nickname"), back.getStringExtra("nickname"));
        assertTrue(serverMessages(khid).contains("对话已转接给客服小王"));
    }

    @Test
    public void thePhraseListLoads() throws Exception {
        String khid = visitorSays(arrive(), "你好");
        ChatFriend chat = openChat(khid);
        chat.findViewById(R.id.chat_voice_btn).performClick();
        TextView group = (TextView) chat.findViewById(R.id.comm_word_text_view);
        waitFor(() -> "问候".equals(group.getText().toString()));
        ListView phrases = (ListView) chat.findViewById(R.id.common_word_listview);
        assertEquals(2, phrases.getAdapter().getCount());
        // The other group with plain phrases is a tab; its advanced phrase is left out.
        assertEquals(1, ((RecyclerView) chat.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        phrases.performItemClick(null, 0, 0);
        assertEquals("您好，请问有什么可以帮您？", ((TextView) chat.findViewById(R.id.chatFriend_message_edt)).getText().toString());
    }

    @Test
    public void historyPagesLoad() throws Exception {
        List<String> guests = new ArrayList<>();
        for (int i = 0; i < 11; i++) guests.add(visitorSays(arrive(), "第" + i + "位访客"));
        main.findViewById(R.id.main53kf_tab_history).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListViewCanRefresh list = (ListViewCanRefresh) main.findViewById(R.id.web_vistors_listview);
        // The first page holds ten talks, newest first; the end of the list asks for the next.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() == 10);
        assertEquals("11", ((TextView) main.findViewById(R.id.main53kf_history_num)).getText().toString());
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 11);

        // A row opens that talk.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent info = nextStarted(TalkHistoryInfoActivity.class);
        assertEquals(guests.get(10), info.getStringExtra("guestid"));
        TalkHistoryInfoActivity talk = Robolectric.buildActivity(TalkHistoryInfoActivity.class, info).setup().get();
        ListAdapter messages = ((ListView) talk.findViewById(R.id.talk_history_info_list)).getAdapter();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < messages.getCount(); i++) shown.append(messages.getItem(i));
        assertTrue(shown.toString().contains("第10位访客"));
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the visitor's chat the way the talk list does. */
    private ChatFriend openChat(String khid) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.talkWithFriends_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        ChatFriend chat = Robolectric.buildActivity(ChatFriend.class, nextStarted(ChatFriend.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    private String arrive() {
        Map<String, String> p = new HashMap<>();
        p.put("page", "http://www.portal.example/shoes.html");
        p.put("referrer", "http://www.search.example/?q=shoes");
        p.put("keyword", "shoes");
        return server.visitorArrive(p, "127.0.0.1").getString("khid");
    }

    /** The visitor's first words start the talk with the logged-in agent; they reach the app. */
    private String visitorSays(String khid, String text) throws Exception {
        say(khid, text);
        waitFor(() -> rows("select * from Message where sid=? and msg=?", khid, text).size() > 0);
        return khid;
    }

    private void say(String khid, String text) {
        Map<String, String> p = new HashMap<>();
        p.put("khid", khid);
        p.put("text", text);
        assertTrue(server.visitorSay(p).containsKey("thid"));
    }

    private String serverMessages(String khid) {
        Map<String, String> p = new HashMap<>();
        p.put("khid", khid);
        return server.visitorMessages(p).toJSONString();
    }

    /** Puts a file on the stand-in as the app's uploader does and gives its URL. */
    private String uploaded(String path, int kind) throws Exception {
        return new JSONObject(new Upload().Uploading(path, kind)).getJSONObject("files").getJSONObject("file").getString("url");
    }

    private List<ChatMsgEntity> rows(String sql, String... args) {
        List<ChatMsgEntity> list = SqlDbMethod.getInstance(app).SelectSQL(sql, args, new ChatMsgEntity());
        return list == null ? new ArrayList<ChatMsgEntity>() : list;
    }

    /** The unread badge of the first row on screen. */
    private static String badge(ListView list) {
        if (list.getChildCount() == 0) return "";
        TextView badge = (TextView) list.getChildAt(0).findViewById(R.id.item_list_talk_newmessagenum_imv);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private static View lastRow(ListView list) {
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    private static List<String> types(ListView list) {
        List<String> types = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ChatMsgEntity) types.add(((ChatMsgEntity) item).getType());
        }
        return types;
    }

    private static View rowOfType(ListView list, String type) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ChatMsgEntity && type.equals(((ChatMsgEntity) item).getType())) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    /** Runs the main looper until an activity of the type is started, and returns its intent. */
    private Intent nextStarted(Class<? extends Activity> type) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && type.getName().equals(next[0].getComponent().getClassName()));
        return next[0];
    }

    /** Runs the main looper until done holds. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
