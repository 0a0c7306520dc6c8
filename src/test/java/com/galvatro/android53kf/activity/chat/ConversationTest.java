/*
 * Drives a logged-in agent's screens through real traffic with a StandInServer. Visitors are made
 * to arrive, speak, leave messages and upload files through the server. The tests then check
 * Main53kf's talk list and badges, the ChatFriend screen with sending, media, ending, rating,
 * blacklist and copying, transfers to a second agent, history pages, search, and CRM records.
 * setUp starts the server, logs in the first agent, opens Main53kf from the intent the login
 * started and only then starts Tcp53ConnectService. Every test therefore begins with one live
 * channel and an empty talk list. Replies come from other threads, so assertions on them poll
 * through waitFor, and the helpers wrap the server calls, Message-table queries and list-row
 * lookups.
 */
package com.galvatro.android53kf.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.galvatro.android53kf.StandInTestSupport.freshSingletons;
import static com.galvatro.android53kf.StandInTestSupport.login;
import static com.galvatro.android53kf.StandInTestSupport.nextStarted;
import static com.galvatro.android53kf.StandInTestSupport.oneTcpReceiverPerBroadcast;
import static com.galvatro.android53kf.StandInTestSupport.startMainChannel;
import static com.galvatro.android53kf.StandInTestSupport.startStandIn;
import static com.galvatro.android53kf.StandInTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.StandInTestSupport;
import com.galvatro.android53kf.SqlliteDB.Entities.ChatMsgEntity;
import com.galvatro.android53kf.SqlliteDB.Entities.User;
import com.galvatro.android53kf.SqlliteDB.SqlDbMessage;
import com.galvatro.android53kf.SqlliteDB.SqlDbRelation;
import com.galvatro.android53kf.SqlliteDB.SqlDbUser;
import com.galvatro.android53kf.Tcp53Service.Tcp53ConnectService;
import com.galvatro.android53kf.Tcp53Service.Tcp53MinaIoChatDisposeHandler;
import com.galvatro.android53kf.activity.fragment.SearchHistoryTalkActivity;
import com.galvatro.android53kf.activity.fragment.TalkHistoryInfoActivity;
import com.galvatro.android53kf.activity.main.Main53kf;
import com.galvatro.android53kf.activity.set.SetMyArea;
import com.galvatro.android53kf.activity.set.SetMyAreaCity;
import com.galvatro.android53kf.http53client.Http53PostClient;
import com.galvatro.android53kf.revision.talk.CrmActivity;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.DownResHelper;
import com.galvatro.android53kf.utils.Upload;
import com.galvatro.android53kf.web.Web53client;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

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
    /**
     * Replaced in the transfer test after the second login; tearDown destroys whichever service is
     * current.
     */
    private ServiceController<Tcp53ConnectService> service;
    /**
     * The Main53kf opened in setUp; it holds the talk list, the history tab and the badges the
     * tests read.
     */
    private Main53kf main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The returned ConfigManger is kept so the CRM test can switch crm_on during a test.
        config = freshSingletons(app, SqlDbMessage.class, SqlDbUser.class, SqlDbRelation.class,
                Tcp53MinaIoChatDisposeHandler.class, DownResHelper.class);
        oneTcpReceiverPerBroadcast(app);
        // The server starts before login, which needs it to answer.
        server = startStandIn();
        // The agent logs in; Main53kf opens and the main channel's service runs.
        login("kefu1", "kefu1abc");
        // Built from the intent that login started, so Main53kf gets the same extras the app would
        // hand it.
        main = Robolectric.buildActivity(Main53kf.class, nextStarted(Main53kf.class)).setup().get();
        // The channel service starts only after Main53kf is set up.
        service = startMainChannel();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        // Null-checked because the upload test stops the server itself and clears the field.
        if (server != null) server.stop();
    }

    @Test
    public void listShowsAStoredChatWithItsUnreadCountAndOpeningItMarksItRead() throws Exception {
        // The first words open the talk, and the second text adds a second unread message.
        String khid = visitorSays(arrive(), "你好");
        say(khid, "在吗");
        // The second text must be stored before the list is read, or the badge could still show 1.
        waitFor(() -> rows("select * from Message where sid=? and msg=?", khid, "在吗").size() > 0);

        ListView list = (ListView) main.findViewById(R.id.talkWithFriends_list);
        // The list, its single row and the badge are filled by separate steps, so all three are
        // awaited together.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 && "2".equals(badge(list)));
        // Both texts count; the talk's start notice doesn't.
        assertEquals("2", ((TextView) main.findViewById(R.id.main53kf_talk_num)).getText().toString());

        // A tap on the drawn row, as a user would make it, with the row view passed in.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent chat = nextStarted(ChatFriend.class);
        assertEquals(khid, chat.getStringExtra("userid"));
        // getIntExtra falls back to 0, so 2 shows that the list set isLeave on the intent.
        assertEquals(2, chat.getIntExtra("isLeave", 0));
        // Opening the talk marks every message from this visitor to agent 10001 as read in the
        // table, and the badge then hides.
        assertEquals(0, rows("select * from Message where sid=? and did=? and isread=0", khid, "10001").size());
        assertEquals(View.GONE, main.findViewById(R.id.main53kf_talk_num).getVisibility());
    }

    @Test
    public void aSentTextGetsTheServerAck() throws Exception {
        String khid = visitorSays(arrive(), "在吗");
        // openChat needs exactly one talk in the list, which this visitor's words create.
        ChatFriend chat = openChat(khid);
        ((TextView) chat.findViewById(R.id.chatFriend_message_edt)).setText("有的，请问要什么尺码？");
        chat.findViewById(R.id.chatFriend_sendmessage).performClick();
        // The row goes out when the list draws it, and the ack marks it sent.
        waitFor(() -> rows("select * from Message where did=? and msg=? and issend=1", khid, "有的，请问要什么尺码？").size() == 1);
        ListView list = (ListView) chat.findViewById(R.id.chatFriend_listview);
        // lastRow builds a fresh view for the last item, so the check sees the item's current
        // state rather than a stale row; a hidden progress bar means the item is no longer
        // pending.
        waitFor(() -> lastRow(list).findViewById(R.id.item_chat_bar).getVisibility() == View.GONE);
        assertEquals(View.GONE, lastRow(list).findViewById(R.id.item_chat_msg_failed).getVisibility());
        assertTrue(serverMessages(khid).contains("有的，请问要什么尺码？"));
    }

    @Test
    public void aReceivedPictureAndVoiceMessageLandInTheChat() throws Exception {
        String khid = visitorSays(arrive(), "看看这个");
        ChatFriend chat = openChat(khid);
        // Upload is called with a different kind argument for the picture and for the voice file
        // below; each URL it returns goes into the visitor's words.
        String picture = uploaded("src/main/res/drawable/b1.png", 1);
        File amr = File.createTempFile("voice", ".amr");
        FileOutputStream out = new FileOutputStream(amr);
        // "#!AMR\n" is the AMR file header; the 320 zero bytes after it give the file a body.
        out.write("#!AMR\n".getBytes("US-ASCII"));
        out.write(new byte[320]);
        out.close();
        String voice = uploaded(amr.getPath(), 2);
        // The [IMG] and [voice] markers wrap the URLs the visitor sends.
        say(khid, "[IMG]" + picture + "[/IMG]");
        say(khid, "[voice]" + voice + "[/voice]");

        ListView list = (ListView) chat.findViewById(R.id.chatFriend_listview);
        // Rows of type 2 and 3 are the picture and the voice, as the table counts below confirm.
        waitFor(() -> types(list).contains("2") && types(list).contains("3"));
        View pictureRow = rowOfType(list, "2");
        // A non-null drawable shows that the picture row loaded an image.
        assertNotNull(((ImageView) pictureRow.findViewById(R.id.item_chatImage_imgv)).getDrawable());
        View voiceRow = rowOfType(list, "3");
        // The voice row's text view must end with a double-quote character.
        assertTrue(((TextView) voiceRow.findViewById(R.id.item_chatmsg_textv)).getText().toString().endsWith("\""));
        assertEquals(1, rows("select * from Message where sid=? and type='2'", khid).size());
        assertEquals(1, rows("select * from Message where sid=? and type='3'", khid).size());
    }

    @Test
    public void endChatSendsIulnAndTheChatShowsOffline() throws Exception {
        String khid = visitorSays(arrive(), "好的，谢谢");
        ChatFriend chat = openChat(khid);
        chat.findViewById(R.id.end_chat_option).performClick();
        // The end-chat button opens a popup, and its tv_ensure confirms.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_ensure).performClick();

        ListView list = (ListView) chat.findViewById(R.id.chatFriend_listview);
        // The list's last item must carry the offline notice first; the second wait then checks
        // that the drawn row shows it.
        waitFor(() -> "系统提示:对方已经离线".equals(((ChatMsgEntity) list.getAdapter()
                .getItem(list.getAdapter().getCount() - 1)).getMsg()));
        waitFor(() -> "系统提示:对方已经离线".equals(((TextView) lastRow(list)
                .findViewById(R.id.item_chattime_tv)).getText().toString()));
        // Offline now: ending again only says that the talk is over.
        chat.findViewById(R.id.end_chat_option).performClick();
        assertEquals("对话已结束", ShadowToast.getTextOfLatestToast());
        // The server received status 4 in the visitor's messages.
        assertTrue(serverMessages(khid).contains("\"status\":\"4\""));
    }

    @Test
    public void aTransferReportsSuccessAndTheSecondAgentGetsTheTalkSoFar() throws Exception {
        String khid = visitorSays(arrive(), "我要售后");
        ChatFriend chat = openChat(khid);
        // The title's button opens ChatTransfer for this visitor.
        chat.findViewById(R.id.fragmenttitile_saveflag_btn).performClick();
        Intent transferIntent = nextStarted(ChatTransfer.class);
        ChatTransfer transfer = Robolectric.buildActivity(ChatTransfer.class, transferIntent).setup().get();
        ExpandableListView groups = (ExpandableListView) transfer.findViewById(R.id.customservice_list);
        // The groups of agents arrive from the server, so the list fills only after a reply.
        waitFor(() -> groups.getExpandableListAdapter().getGroupCount() > 0);
        assertEquals("客服小王", ((Map<?, ?>) groups.getExpandableListAdapter().getChild(0, 0)).get("workername"));
        groups.expandGroup(0);
        // The group is expanded and the looper idled so its child rows are laid out. Position 1 is
        // then the group's first agent, because position 0 is the group row itself.
        shadowOf(Looper.getMainLooper()).idle();
        groups.performItemClick(groups.getChildAt(1), 1, 0);
        transfer.findViewById(R.id.custem_sevice_commit).performClick();

        Intent back = nextStarted(ChatFriend.class);
        // The toast comes from the transfer reply, and the intent back to ChatFriend keeps the
        // visitor's id and nickname.
        assertEquals("转接成功", ShadowToast.getTextOfLatestToast());
        assertEquals(khid, back.getStringExtra("userid"));
        assertEquals(chat.getIntent().getStringExtra("nickname"), back.getStringExtra("nickname"));
        assertTrue(serverMessages(khid).contains("对话已转接给客服小王"));

        // kefu2, who holds no message of this visitor, logs in: the ISWI brings the earlier words, then the notice.
        service.destroy();
        login("kefu2", "kefu2abc");
        Main53kf second = Robolectric.buildActivity(Main53kf.class, nextStarted(Main53kf.class)).setup().get();
        service = Robolectric.buildService(Tcp53ConnectService.class).create().startCommand(0, 1);
        // Both the visitor's earlier words and the transfer notice are stored for agent 10002,
        // whose device had no rows for this talk before.
        waitFor(() -> rows("select * from Message where sid=? and did=? and msg=?", khid, "10002", "我要售后").size() == 1
                && rows("select * from Message where sid=? and did=? and msg=?", khid, "10002", "您好，对话" + khid + "转接给你").size() == 1);
        ListView talks = (ListView) second.findViewById(R.id.talkWithFriends_list);
        // The second agent's talk list ends up with the one transferred talk.
        waitFor(() -> talks.getAdapter() != null && talks.getAdapter().getCount() == 1);
    }

    @Test
    public void thePhraseListLoads() throws Exception {
        String khid = visitorSays(arrive(), "你好");
        ChatFriend chat = openChat(khid);
        // This button opens the phrase panel, whose first group name appears once the phrases
        // load.
        chat.findViewById(R.id.chat_voice_btn).performClick();
        TextView group = (TextView) chat.findViewById(R.id.comm_word_text_view);
        waitFor(() -> "问候".equals(group.getText().toString()));
        ListView phrases = (ListView) chat.findViewById(R.id.common_word_listview);
        // The first group shows two phrases.
        assertEquals(2, phrases.getAdapter().getCount());
        // The other group with plain phrases is a tab; its advanced phrase is left out.
        assertEquals(1, ((RecyclerView) chat.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // A null view is enough here; tapping position 0 puts that phrase into the message box.
        phrases.performItemClick(null, 0, 0);
        assertEquals("您好，请问有什么可以帮您？", ((TextView) chat.findViewById(R.id.chatFriend_message_edt)).getText().toString());
    }

    @Test
    public void historyPagesLoad() throws Exception {
        List<String> guests = new ArrayList<>();
        // Eleven visitors, one more than a page of history, so a second page exists.
        for (int i = 0; i < 11; i++) guests.add(visitorSays(arrive(), "第" + i + "位访客"));
        main.findViewById(R.id.main53kf_tab_history).performClick();
        // Idling lets the tab switch and its first request go out.
        shadowOf(Looper.getMainLooper()).idle();
        ListViewCanRefresh list = (ListViewCanRefresh) main.findViewById(R.id.web_vistors_listview);
        // The first page holds ten talks, newest first; the end of the list asks for the next.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() == 10);
        // The badge shows the total of 11 while the list holds one page.
        assertEquals("11", ((TextView) main.findViewById(R.id.main53kf_history_num)).getText().toString());
        // A pull to refresh, let go while the next page is on its way, starts the list anew without
        // that page. Each request runs as it is made, and its reply waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState; the down at y
        // 0 and the moves to 300 and 900 drag the list's top downward far enough for a refresh,
        // and the finger stays down.
        for (int[] move : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_MOVE, 900}}) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, move[0], 10, move[1], 0));
        }
        // Selecting the last row and reporting an idle scroll asks for the next page while the
        // pull is still held.
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Letting go starts the refresh, and idling runs its reply and the held page reply.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 900, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The executor override is dropped once the refresh and the held request have run.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Still one page, and the first row after the headers is the newest visitor, index 10.
        assertEquals(10, list.getAdapter().getCount() - list.getHeaderViewsCount());
        assertEquals(guests.get(10), ((Map<?, ?>) list.getItemAtPosition(list.getHeaderViewsCount())).get("guest_id"));
        // Scrolling to the end again, with nothing pending, loads the eleventh talk.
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
        // The messages are joined through each item's toString, and the newest visitor's words
        // must appear somewhere in them.
        for (int i = 0; i < messages.getCount(); i++) shown.append(messages.getItem(i));
        assertTrue(shown.toString().contains("第10位访客"));
    }

    @Test
    public void aSwipeDeletesOneTalkAndTheMenuKeyClearsAll() throws Exception {
        visitorSays(arrive(), "你好");
        String second = visitorSays(arrive(), "在吗");
        ListView list = (ListView) main.findViewById(R.id.talkWithFriends_list);
        // Both rows must be drawn, because the swipe menu's buttons are children of the row views.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        // The swipe menu of the newest talk: its second button deletes that talk.
        ((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(1)).getChildAt(1).performClick();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());
        // The newer talk's messages are flagged with isdelete instead of being removed from the
        // table.
        assertEquals(0, rows("select * from Message where sid=? and isdelete=0", second).size());
        // The account manager's number goes to the dialer.
        main.findViewById(R.id.iv_call).performClick();
        // The call button starts an activity whose data is the number as a tel: URI.
        assertEquals("tel:4000000001", shadowOf(app).getNextStartedActivity().getDataString());

        // The menu key opens a confirm dialog, whose dialog_btn02 confirms the clear.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn02).performClick();
        // The toast comes as the list's own reload starts; the empty image shows when it ends.
        waitFor(() -> "完成聊天记录清空".equals(ShadowToast.getTextOfLatestToast())
                && main.findViewById(R.id.no_talk_image).getVisibility() == View.VISIBLE);
        // Every message in the table is flagged deleted.
        assertEquals(0, rows("select * from Message where isdelete=0").size());
    }

    @Test
    public void searchFindsTheTalkAndItsMessagesAndOpensAHit() throws Exception {
        String khid = visitorSays(arrive(), "我想退货");
        say(khid, "退货要几天？");
        waitFor(() -> rows("select * from Message where sid=? and msg=?", khid, "退货要几天？").size() > 0);
        ListView talks = (ListView) main.findViewById(R.id.talkWithFriends_list);
        waitFor(() -> talks.getAdapter() != null && talks.getAdapter().getCount() == 1);
        // The search field opens a dialog, and each setText in it searches again at once with no
        // wait.
        main.findViewById(R.id.etSearch).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        EditText field = (EditText) search.findViewById(R.id.dialog_search_edt);
        // The visitor's id finds the talk among the contacts.
        field.setText(khid.substring(3));
        ListView contacts = (ListView) search.findViewById(R.id.dialog_search_contact_list);
        assertEquals(1, contacts.getAdapter().getCount());
        // Words find the messages: one row for the visitor, with both hits behind it.
        field.setText("退货");
        ListView history = (ListView) search.findViewById(R.id.dialog_search_history_list);
        // Both matching messages are grouped under one row for the visitor.
        assertEquals(1, history.getAdapter().getCount());
        history.performItemClick(null, 0, 0);
        SearchHistoryTalkActivity hits = Robolectric.buildActivity(SearchHistoryTalkActivity.class,
                nextStarted(SearchHistoryTalkActivity.class)).setup().get();
        ListView each = (ListView) hits.findViewById(R.id.single_talk_history_list);
        assertEquals(2, each.getAdapter().getCount());
        // The second hit is opened, and its table _id travels as Search_Msg.
        each.performItemClick(null, 1, 0);
        Intent open = nextStarted(ChatFriend.class);
        int hit = rows("select * from Message where sid=? and msg=?", khid, "退货要几天？").get(0).get_id();
        assertEquals(hit, open.getIntExtra("Search_Msg", 0));
        ChatFriend chat = Robolectric.buildActivity(ChatFriend.class, open).setup().get();
        // The opened chat shows at least the start notice and both texts.
        assertTrue(types(((ListView) chat.findViewById(R.id.chatFriend_listview))).size() >= 3);
    }

    @Test
    public void aPictureFromTheAlbumIsUploadedSentAndOpens() throws Exception {
        String khid = visitorSays(arrive(), "发张图看看");
        ChatFriend chat = openChat(khid);
        chat.findViewById(R.id.photo_option).performClick();
        // The photo option opens a dialog whose second button asks the album through
        // ACTION_GET_CONTENT.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bychuanshao_btn02).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picture = File.createTempFile("album", ".png");
        // The drawable is copied to a temp file so a file URI can be handed back as the picked
        // picture.
        Files.copy(new File("src/main/res/drawable/b1.png").toPath(), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Two pictures, the second picked while the first is on its way: each upload sends its own row.
        for (int i = 0; i < 2; i++) {
            // Two results are delivered back to back, so the second pick lands while the first
            // upload is still running.
            shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        }
        // Idling one second of looper time lets the delayed steps after each pick run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Both rows reach issend=1, so each upload sent its own row.
        waitFor(() -> rows("select * from Message where did=? and type='2' and issend=1", khid).size() == 2);
        for (ChatMsgEntity sent : rows("select * from Message where did=? and type='2'", khid)) {
            // Each stored msg is the uploaded URL, which the server received wrapped in [IMG]
            // markers.
            assertTrue(serverMessages(khid).contains("[IMG]" + sent.getMsg() + "[/IMG]"));
        }
        ListView list = (ListView) chat.findViewById(R.id.chatFriend_listview);
        // A tap on the picture row opens ChatFriendShowPic, which must not finish at once.
        rowOfType(list, "2").findViewById(R.id.item_chat_relayout).performClick();
        ChatFriendShowPic shown = Robolectric.buildActivity(ChatFriendShowPic.class, nextStarted(ChatFriendShowPic.class)).setup().get();
        assertFalse(shown.isFinishing());

        // The visitor's next words get the icon of the visitor's search engine (Glide holds its
        // request on the view, though it draws nothing here), whatever row was uploaded last.
        say(khid, "收到了");
        waitFor(() -> "收到了".equals(((ChatMsgEntity) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getMsg()));
        assertNotNull(lastRow(list).findViewById(R.id.item_chatheadimg_imgv).getTag());

        // With the service gone, the upload fails: the row is marked failed, not left pending.
        server.stop();
        server = null;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Exactly one row ends at issend=3, and its view shows the failed mark with no progress
        // bar.
        waitFor(() -> rows("select * from Message where did=? and type='2' and issend=3", khid).size() == 1);
        assertEquals(View.GONE, lastRow(list).findViewById(R.id.item_chat_bar).getVisibility());
        assertEquals(View.VISIBLE, lastRow(list).findViewById(R.id.item_chat_msg_failed).getVisibility());
    }

    @Test
    public void ratingAndBlacklistReachTheVisitor() throws Exception {
        // The service sends names URL-encoded; this one holds a percent sign once decoded.
        Map<String, String> p = new HashMap<>();
        // %25 decodes to a percent sign, so the decoded name is 100%满意.
        p.put("name", "100%25满意");
        String khid = visitorSays(server.visitorArrive(p, "127.0.0.1").getString("khid"), "你们太慢了");
        ChatFriend chat = openChat(khid);
        // The title shows the name once decoded.
        assertEquals("100%满意", ((TextView) chat.findViewById(R.id.fragmenttitile_tv)).getText().toString());
        chat.findViewById(R.id.score_option).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_ensure).performClick();
        // Rating sends the visitor a request, which the server's record of the talk shows.
        waitFor(() -> serverMessages(khid).contains("请您对本次服务进行评价"));

        chat.findViewById(R.id.black_list_option).performClick();
        View confirm = shadowOf(app).getLatestPopupWindow().getContentView();
        // The blacklist confirm shows the decoded name inside its question.
        assertEquals("是否确定将100%满意加入黑名单？", ((TextView) confirm.findViewById(R.id.visitor_name)).getText().toString());
        confirm.findViewById(R.id.tv_ensure).performClick();
        ListView list = (ListView) chat.findViewById(R.id.chatFriend_listview);
        waitFor(() -> "系统提示:对方已经离线".equals(((ChatMsgEntity) list.getAdapter()
                .getItem(list.getAdapter().getCount() - 1)).getMsg()));
        // The visitor is marked left, and arriving again under the same khid gives an error, so
        // the blacklist reached the server.
        assertTrue(serverMessages(khid).contains("\"status\":\"left\""));
        assertTrue(server.visitorArrive(Collections.singletonMap("khid", khid), "127.0.0.1").containsKey("error"));
    }

    @Test
    public void aReplyToALeaveMessageGetsItsAck() throws Exception {
        String khid = arrive();
        Map<String, String> p = new HashMap<>();
        p.put("khid", khid);
        p.put("text", "请尽快联系我");
        // A leave message, not a talk, so the row is stored with type 4.
        server.visitorLeaveMessage(p);
        waitFor(() -> rows("select * from Message where sid=? and type='4'", khid).size() > 0);
        // A stored leave message with no "/name" after its text shows the whole text.
        ChatMsgEntity plain = rows("select * from Message where sid=? and type='4'", khid).get(0);
        // _id 0 and a time one later make the insert add a new row, sorted after the server's own.
        plain.set_id(0);
        plain.setMsg("周末也可以来电");
        plain.setTime(plain.getTime() + 1);
        SqlDbMessage.getInstance(app).insert(plain);
        ChatFriend chat = openChat(khid);
        ListView list = (ListView) chat.findViewById(R.id.chatFriend_listview);
        // The inserted text has no "/name" part, and the detail view shows it in full.
        assertEquals("周末也可以来电", ((TextView) rowWithText(list, "周末也可以来电")
                .findViewById(R.id.leave_message_contentdetail)).getText().toString());
        ((TextView) chat.findViewById(R.id.chatFriend_message_edt)).setText("好的，稍后联系您");
        chat.findViewById(R.id.chatFriend_sendmessage).performClick();
        // The reply to a leave message is stored as type 4 and acked like a text.
        waitFor(() -> rows("select * from Message where did=? and type='4' and issend=1", khid).size() == 1);
        waitFor(() -> lastRow(list).findViewById(R.id.item_chat_bar).getVisibility() == View.GONE);
        assertTrue(serverMessages(khid).contains("好的，稍后联系您"));
    }

    @Test
    public void pullingLoadsOlderMessagesAndALongPressCopiesOne() throws Exception {
        // Twelve texts in all, from 第0句 to 第11句.
        String khid = visitorSays(arrive(), "第0句");
        for (int i = 1; i < 12; i++) say(khid, "第" + i + "句");
        waitFor(() -> rows("select * from Message where sid=? and msg=?", khid, "第11句").size() > 0);
        ChatFriend chat = openChat(khid);
        ListViewCanRefresh list = (ListViewCanRefresh) chat.findViewById(R.id.chatFriend_listview);
        // The chat opens with ten rows, fewer than the talk holds.
        assertEquals(10, types(list).size());
        // The list is scrolled to its top first, since only a pull there loads older rows.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // A finger pulls the top of the list down and lets go.
        for (int[] move : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 300},
                {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_MOVE, 900}, {MotionEvent.ACTION_UP, 900}}) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, move[0], 10, move[1], 0));
        }
        // The start notice and twelve texts.
        waitFor(() -> types(list).size() == 13);

        // The last drawn child and the item at the last visible position are the same message.
        View row = list.getChildAt(list.getChildCount() - 1);
        ChatMsgEntity shown = (ChatMsgEntity) list.getItemAtPosition(list.getLastVisiblePosition());
        assertTrue(shown.getMsg().startsWith("第"));
        row.findViewById(R.id.item_chat_relayout).performLongClick();
        // The long-press popup's copy button puts that message on the clipboard.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.copy_funct).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shown.getMsg(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void crmIsOpenedFromTheChatAndKeepsTheVisitorsRecord() throws Exception {
        String khid = visitorSays(arrive(), "我姓张");
        ChatFriend chat = openChat(khid);
        // CRM not open yet: a temporary token opens it in the web client.
        chat.findViewById(R.id.crm_option).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.open_crm_now).performClick();
        String url = nextStarted(Web53client.class).getStringExtra("IntentKeyUrl");
        assertTrue(url.startsWith(Http53PostClient.CRM_OPEN_ADDRESS));
        // The page at that URL is fetched and must contain 已开通.
        assertTrue(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next().contains("已开通"));
        config.setBoolean("crm_on", true); // what the next login brings

        // A long-pressed message opens CrmActivity with the message as remark; saving names the visitor.
        ListView list = (ListView) chat.findViewById(R.id.chatFriend_listview);
        // rowWithText needs the row drawn, which holds for this one message in a fresh chat.
        rowWithText(list, "我姓张").findViewById(R.id.item_chat_relayout).performLongClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.crm_funct).performClick();
        // Idling lets the long-press action start CrmActivity for a result.
        shadowOf(Looper.getMainLooper()).idle();
        CrmActivity crm = Robolectric.buildActivity(CrmActivity.class,
                shadowOf(chat).getNextStartedActivityForResult().intent).setup().get();
        // The long-pressed message arrives as the remark.
        assertEquals("我姓张", ((TextView) crm.findViewById(R.id.crm_more_info)).getText().toString());
        ((TextView) crm.findViewById(R.id.crm_name)).setText("张先生");
        crm.findViewById(R.id.add_crm).performClick();
        // Saving shows its toast and finishes CrmActivity.
        waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()) && crm.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        // The chat title and the visitor's User row both take the new name.
        assertEquals("张先生", ((TextView) chat.findViewById(R.id.fragmenttitile_tv)).getText().toString());
        assertEquals("张先生", StandInTestSupport.rows("select * from User where userid=?", new User(), khid)
                .get(0).getNickname());

        // The record popup shows the stored record; an area is picked in SetMyArea and saved.
        chat.findViewById(R.id.crm_option).performClick();
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        TextView name = (TextView) popup.findViewById(R.id.crm_name);
        waitFor(() -> "张先生".equals(name.getText().toString()));
        popup.findViewById(R.id.crm_area).performClick();
        String picked = pickArea(shadowOf(chat).getNextStartedActivityForResult().intent, 0)
                .getStringExtra("save_listmyinformation");
        // The picked value separates its parts with #; the popup shows them with spaces, and
        // CrmActivity below joins them with nothing.
        assertEquals(picked.replace("#", " "), ((TextView) popup.findViewById(R.id.crm_area)).getText().toString());
        // Reset so the wait can't see the earlier 添加成功 toast.
        ShadowToast.reset();
        popup.findViewById(R.id.add_crm).performClick();
        waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));

        // CrmActivity loads the record with its city; 香港, which has none, leaves no city behind.
        rowWithText(list, "我姓张").findViewById(R.id.item_chat_relayout).performLongClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.crm_funct).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CrmActivity edit = Robolectric.buildActivity(CrmActivity.class,
                shadowOf(chat).getNextStartedActivityForResult().intent).setup().get();
        waitFor(() -> picked.replace("#", "").equals(((TextView) edit.findViewById(R.id.crm_area)).getText().toString()));
        edit.findViewById(R.id.crm_area).performClick();
        Intent areaIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        // Index 32 of SetMyArea's list is picked; the saved area read back below is 香港 alone.
        shadowOf(edit).receiveResult(areaIntent, Activity.RESULT_OK, pickArea(areaIntent, 32));
        edit.findViewById(R.id.add_crm).performClick();
        waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        chat.findViewById(R.id.crm_option).performClick();
        TextView saved = (TextView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.crm_area);
        // The popup fills its area from a reply, so the test waits for it first.
        waitFor(() -> !saved.getText().toString().isEmpty());
        assertEquals("香港", saved.getText().toString());
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the visitor's chat the way the talk list does. */
    private ChatFriend openChat(String khid) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.talkWithFriends_list);
        // Exactly one talk must be drawn, since the tap goes to child 0.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        ChatFriend chat = Robolectric.buildActivity(ChatFriend.class, nextStarted(ChatFriend.class)).setup().get();
        // Idling lets ChatFriend finish loading its rows before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    /**
     * Picks the province's first city in SetMyArea and SetMyAreaCity (香港 and 澳门 give the
     * province alone), and gives what SetMyArea hands back.
     */
    private static Intent pickArea(Intent areaIntent, int province) {
        // Each screen is built by hand from the intent its caller started, and its result is
        // passed back with receiveResult.
        SetMyArea area = Robolectric.buildActivity(SetMyArea.class, areaIntent).setup().get();
        ((ListView) area.findViewById(R.id.set_myarea_list)).performItemClick(null, province, 0);
        Intent cityIntent = shadowOf(area).getNextStartedActivityForResult().intent;
        SetMyAreaCity city = Robolectric.buildActivity(SetMyAreaCity.class, cityIntent).setup().get();
        ((ListView) city.findViewById(R.id.set_myareacity_list)).performItemClick(null, 0, 0);
        // SetMyAreaCity's result code and intent are forwarded to SetMyArea as its result.
        shadowOf(area).receiveResult(cityIntent, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
        // Idling lets SetMyArea handle that result and set its own.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(area).getResultIntent();
    }

    private String arrive() {
        Map<String, String> p = new HashMap<>();
        p.put("page", "http://www.portal.example/shoes.html");
        // The referrer and keyword go with the visitor's arrival; the upload test checks the icon
        // that the visitor's source gives a row.
        p.put("referrer", "http://www.search.example/?q=shoes");
        p.put("keyword", "shoes");
        return server.visitorArrive(p, "127.0.0.1").getString("khid");
    }

    /** The visitor's first words start the talk with the logged-in agent; they reach the app. */
    private String visitorSays(String khid, String text) throws Exception {
        say(khid, text);
        // The khid is returned only once the words are stored, so callers can open the talk right
        // away.
        waitFor(() -> rows("select * from Message where sid=? and msg=?", khid, text).size() > 0);
        return khid;
    }

    private void say(String khid, String text) {
        Map<String, String> p = new HashMap<>();
        p.put("khid", khid);
        p.put("text", text);
        // A reply holding thid shows that the server put the words into a talk.
        assertTrue(server.visitorSay(p).containsKey("thid"));
    }

    private String serverMessages(String khid) {
        Map<String, String> p = new HashMap<>();
        p.put("khid", khid);
        // The server's record of the talk is turned into a JSON string so tests can search it for
        // text.
        return server.visitorMessages(p).toJSONString();
    }

    /** Puts a file on the stand-in as the app's uploader does and gives its URL. */
    private String uploaded(String path, int kind) throws Exception {
        // Uploading gives back a JSON string, and the file's URL sits under files, then file.
        return new JSONObject(new Upload().Uploading(path, kind)).getJSONObject("files").getJSONObject("file").getString("url");
    }

    private static List<ChatMsgEntity> rows(String sql, String... args) {
        return StandInTestSupport.rows(sql, new ChatMsgEntity(), args);
    }

    /** The unread badge of the first row on screen. */
    private static String badge(ListView list) {
        // An empty string while no row is drawn keeps waitFor polling instead of throwing.
        if (list.getChildCount() == 0) return "";
        TextView badge = (TextView) list.getChildAt(0).findViewById(R.id.item_list_talk_newmessagenum_imv);
        // A hidden badge counts as no badge.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private static View lastRow(ListView list) {
        // With a null convertView the adapter builds a new row bound to the last item, separate
        // from the one on screen.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    private static List<String> types(ListView list) {
        List<String> types = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items that are not ChatMsgEntity are skipped.
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ChatMsgEntity) types.add(((ChatMsgEntity) item).getType());
        }
        return types;
    }

    private static View rowWithText(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ChatMsgEntity && text.equals(((ChatMsgEntity) item).getMsg())) {
                // The adapter position minus the first visible position gives the child index, so
                // the matching row must be on screen.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        // Null when no message has that text.
        return null;
    }

    private static View rowOfType(ListView list, String type) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ChatMsgEntity && type.equals(((ChatMsgEntity) item).getType())) {
                // A fresh view for the first match.
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }
}
