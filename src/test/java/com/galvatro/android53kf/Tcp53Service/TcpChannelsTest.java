/*
 * Runs the app's two TCP channels against a StandInServer seeded from stubs/server/seed.json and
 * checks what crosses them. The checks cover a visitor message pushed to the open chat and stored
 * in the Message table, an agent message going out and its ack marking the row sent, a company
 * search answered to SearchCompanyActivity, the visitor table kept by ConnVistorsService, and a
 * reconnect after a refused connect. setUp gives every test fresh singletons and a stored login,
 * and each test starts only the services it needs. Replies arrive on network threads, so every
 * check polls through waitFor instead of asserting at once.
 */
package com.galvatro.android53kf.Tcp53Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.galvatro.android53kf.StandInTestSupport.freshSingletons;
import static com.galvatro.android53kf.StandInTestSupport.nextStarted;
import static com.galvatro.android53kf.StandInTestSupport.storeLogin;
import static com.galvatro.android53kf.StandInTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.StandInTestSupport;
import com.galvatro.android53kf.SqlliteDB.Entities.ChatMsgEntity;
import com.galvatro.android53kf.SqlliteDB.Entities.User;
import com.galvatro.android53kf.SqlliteDB.SqlDbMessage;
import com.galvatro.android53kf.SqlliteDB.SqlDbUser;
import com.galvatro.android53kf.SqlliteDB.SqlDbVistorJson;
import com.galvatro.android53kf.Tcp53Response.Tcp53AQSTResponse;
import com.galvatro.android53kf.Tcp53Response.Tcp53QCOMResponse;
import com.galvatro.android53kf.Tcp53Response.Tcp53SQSTResponse;
import com.galvatro.android53kf.activity.contact.CompanyContactDetailInfoActivity;
import com.galvatro.android53kf.activity.contact.SearchCompanyActivity;
import com.galvatro.android53kf.activity.main.Main53kf;
import com.galvatro.android53kf.utils.ConfigManger;
import com.kf.visitors.entity.VistorsEntity;
import com.kf.visitors.service.ConnVistorsService;
import com.kf.visitors.service.Tcp53MinaIoAccHandlerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubserver.StandInServer;

/**
 * Both TCP channels as the app joins them (Tcp53ConnectService with TimeClientHandler and the
 * dispose handlers, ConnVistorsService with Tcp53MinaIoAccHandlerAdapter) against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TcpChannelsTest {
    private StandInServer server;
    private Application app;
    /**
     * Set by startMainChannel or by the reconnect test, and left null by tests that never start
     * the main channel, which is why tearDown checks it.
     */
    private ServiceController<Tcp53ConnectService> main;
    /**
     * Only the visitor-table test builds ConnVistorsService; the other tests leave this null.
     */
    private ServiceController<ConnVistorsService> acc;
    /** What the open chat's listener hears: 105008 messages and 105007 acks. */
    private final List<Object> chat = Collections.synchronizedList(new ArrayList<Object>());

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The ConfigManger returned here is the one storeLogin fills below, so the same instance
        // also serves the reconnect test's port changes.
        ConfigManger config = freshSingletons(app, SqlDbMessage.class, SqlDbUser.class, SqlDbVistorJson.class,
                Tcp53MinaIoChatDisposeHandler.class, Tcp53MinaIoAccHandlerAdapter.class, ConnVistorsService.class);
        // The server must be running before storeLogin, which is given this server.
        server = StandInServer.start(0, 0, 0, "stubs/server/seed.json");
        storeLogin(config, server);
    }

    @After
    public void tearDown() {
        // Stopping the main channel's service returns at once.
        if (main != null) main.destroy();
        if (acc != null) {
            // The flag is static, so it stays set after this test; it is raised only when the
            // visitor service was actually built.
            ConnVistorsService.isStopService = true;
            acc.destroy();
        }
        // Stopped last, after both services are destroyed, so neither channel is left talking to a
        // closed server while it is torn down.
        server.stop();
    }

    @Test
    public void pushedVisitorMessageIsStoredAndReachesTheOpenChat() throws Exception {
        // Passing true builds Main53kf first, so its visitor tab exists before the channel logs
        // in.
        startMainChannel(true);
        String khid = arrive();
        // The listener is registered before the visitor speaks, so the pushed message can't arrive
        // before anyone hears it.
        openChat(khid);
        say(khid, "你好，有货吗");
        waitFor(() -> chatTexts().contains("你好，有货吗"));
        // ILOK opens the session and no longer closes it again.
        assertEquals(Arrays.asList("系统提示:访客建立对话成功", "你好，有货吗"), chatTexts());
        // Exactly one row: the pushed words are stored once, with the visitor as sid and agent
        // 10001 as did.
        assertEquals(1, rows("select * from Message where sid=? and did=? and msg=?", khid, "10001", "你好，有货吗").size());
    }

    @Test
    public void sentMessageGoesOutAndItsAckMarksItSent() throws Exception {
        startMainChannel(true);
        String khid = arrive();
        openChat(khid);
        say(khid, "在吗");
        // A random markid ties the ack that comes back to this one message.
        String markid = UUID.randomUUID().toString();
        ChatMsgEntity reply = new ChatMsgEntity();
        reply.setSid("10001");
        reply.setDid(khid);
        reply.setType("1");
        reply.setMsg("有的");
        reply.setMarkid(markid);
        reply.setTime(System.currentTimeMillis());
        // The row is inserted before the send, so the ack has a stored row to mark; the wait below
        // looks for issend=1 on this markid.
        SqlDbMessage.getInstance(app).insert(reply);
        // The body carries the same markid as the stored row; MessageManager sends it on the main
        // channel opened above.
        MessageManager.sendJsonMessage(MessageManager.getTQSTbody(app, "10001", khid, "72000001", "0", "1", "有的", markid));
        waitFor(() -> !rows("select * from Message where markid=? and issend=1", markid).isEmpty());
        Tcp53AQSTResponse ack = null;
        // The list is in arrival order, so this keeps the last ack the chat listener heard.
        for (Object o : chat.toArray()) if (o instanceof Tcp53AQSTResponse) ack = (Tcp53AQSTResponse) o;
        assertEquals(markid, ack.getDetail().getMarkid());
        Map<String, String> visitor = new HashMap<>();
        visitor.put("khid", khid);
        // The server's own record of the visitor's messages shows that the reply was delivered,
        // not only stored.
        assertTrue(server.visitorMessages(visitor).toJSONString().contains("有的"));
    }

    @Test
    public void companySearchReplyReachesSearchCompanyActivity() throws Exception {
        // Built while no channel service runs, so the click below can only queue its request.
        SearchCompanyActivity search = Robolectric.buildActivity(SearchCompanyActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.searchCompany_contact_edt)).setText("示例");
        // Sent before the service exists: it waits in the queue until the connection is up.
        search.findViewById(R.id.fragmenttitile_saveflag_btn).performClick();
        // Passing false skips Main53kf; only the queued search needs the connection.
        startMainChannel(false);
        // The search reply opens CompanyContactDetailInfoActivity with the Tcp53QCOMResponse under
        // the extra IntentKey_tcpQCOM.
        Intent next = nextStarted();
        assertEquals(CompanyContactDetailInfoActivity.class.getName(), next.getComponent().getClassName());
        Tcp53QCOMResponse found = (Tcp53QCOMResponse) next.getExtras().get("IntentKey_tcpQCOM");
        assertEquals("72000001", found.getDetail()[0].getCompany_id());
        assertEquals("示例科技", found.getDetail()[0].getCompany_name());
    }

    @Test
    public void aclFillsTheVisitorTableAndAccAndLevAddAndRemoveVisitors() throws Exception {
        // This visitor is on the server before any screen or visitor service exists, so it can
        // only come in with the first full list.
        String first = arrive();
        // The visitor tab asks for the list before ConnVistorsService exists; the request waits
        // for the service's first start.
        Robolectric.buildActivity(Main53kf.class).setup();
        // Robolectric only records the startService call made by Main53kf, so the test checks that
        // call and then builds the service itself.
        assertEquals(ConnVistorsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1, the service's first start.
        acc = Robolectric.buildService(ConnVistorsService.class).create().startCommand(0, 1);
        waitFor(() -> visitorIds().contains(first));
        String second = arrive();
        // A visitor arriving after the list is loaded has to reach the table by a push of its own.
        waitFor(() -> visitorIds().contains(second));
        Map<String, String> leave = new HashMap<>();
        leave.put("khid", first);
        server.visitorGo(leave, true);
        waitFor(() -> !visitorIds().contains(first));
        // After the first visitor leaves, exactly the second one remains.
        assertEquals(Collections.singletonList(second), visitorIds());
    }

    /** A connect that fails is tried again until the server answers. */
    @Test
    public void mainChannelTriesAFailedConnectAgain() throws Exception {
        ConfigManger config = ConfigManger.getInstance(app);
        // The real port is saved so it can be restored before the retry.
        int port = config.getInt("TCP_port");
        // Port 0 lets the OS choose a free port; try-with-resources closes the socket again, so
        // nothing listens there and the service's connect is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            config.setInt("TCP_port", closed.getLocalPort());
        }
        main = Robolectric.buildService(Tcp53ConnectService.class).create().startCommand(0, 1);
        Intent[] again = new Intent[1];
        // The service asks to be started again after the failed connect; the one-element array
        // lets the lambda keep that intent, since a captured local must be effectively final.
        waitFor(() -> (again[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(Tcp53ConnectService.class.getName(), again[0].getComponent().getClassName());
        // The real port goes back before the retry, so only the second attempt can reach the
        // server.
        config.setInt("TCP_port", port);
        // The recorded intent is delivered as start id 2, as a restart of the running service.
        main.withIntent(again[0]).startCommand(0, 2);
        // The wait ends once a User row for 10001 is stored, and only the retried connect can
        // produce that row.
        waitFor(() -> !StandInTestSupport.rows("select * from User where userid=?", new User(), "10001").isEmpty());
    }

    /** Main53kf (with its visitor tab) if asked, then the main channel's service, logged in. */
    private void startMainChannel(boolean withMainScreen) throws Exception {
        // Main53kf is built before the channel when asked, so its screens are up when the first
        // replies arrive.
        if (withMainScreen) Robolectric.buildActivity(Main53kf.class).setup();
        main = StandInTestSupport.startMainChannel();
    }

    private void openChat(String khid) {
        // Listeners are keyed by visitor id, and every message or ack for that chat is appended to
        // the shared list.
        Tcp53MinaIoChatDisposeHandler.getInstance(app).setTcpChatLinstener(khid, (code, o) -> chat.add(o));
    }

    private List<String> chatTexts() {
        List<String> texts = new ArrayList<>();
        // toArray takes a snapshot, because network threads can add to the list while it is read;
        // only Tcp53SQSTResponse items count as texts, and acks are skipped.
        for (Object o : chat.toArray()) if (o instanceof Tcp53SQSTResponse) texts.add(((Tcp53SQSTResponse) o).getMsg());
        return texts;
    }

    private String arrive() {
        Map<String, String> p = new HashMap<>();
        p.put("page", "http://www.portal.example/shoes.html");
        // The server registers a visitor arriving from this address and gives back its khid, which
        // the tests use as the visitor's id.
        return server.visitorArrive(p, "127.0.0.1").getString("khid");
    }

    private void say(String khid, String text) {
        Map<String, String> p = new HashMap<>();
        p.put("khid", khid);
        p.put("text", text);
        // A reply that holds thid shows that the server took the words into a talk.
        assertTrue(server.visitorSay(p).containsKey("thid"));
    }

    private static List<ChatMsgEntity> rows(String sql, String... args) {
        // The empty ChatMsgEntity tells rows which entity to fill from the result set.
        return StandInTestSupport.rows(sql, new ChatMsgEntity(), args);
    }

    private List<String> visitorIds() {
        List<String> ids = new ArrayList<>();
        // Order is the one getLimitVistorList returns, which the final list comparison relies on.
        for (VistorsEntity v : SqlDbVistorJson.getInstance(app).getLimitVistorList()) ids.add(v.getKhid());
        return ids;
    }
}
