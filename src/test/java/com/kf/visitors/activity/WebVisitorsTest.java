/*
 * Drives Main53kf's visitor tab under Robolectric against a StandInServer seeded from JSON, using
 * two services: ConnVistorsService for the visitor channel and Tcp53ConnectService for chat. setUp
 * resets the listed singletons, stores a login for the server and switches on the visitor
 * permissions. Each test makes visitors arrive or leave through the server or feeds frames to the
 * handler, opens the tab, then polls with waitFor until the rows read by shown reflect the change.
 * Robolectric only records a service start, so the tests create services and deliver their
 * commands themselves. tearDown stops the server and destroys whichever services are still alive.
 */
package com.kf.visitors.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.galvatro.android53kf.StandInTestSupport.freshSingletons;
import static com.galvatro.android53kf.StandInTestSupport.nextStarted;
import static com.galvatro.android53kf.StandInTestSupport.storeLogin;
import static com.galvatro.android53kf.StandInTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.SqlDbMessage;
import com.galvatro.android53kf.SqlliteDB.SqlDbVistorJson;
import com.galvatro.android53kf.Tcp53Service.Tcp53ConnectService;
import com.galvatro.android53kf.Tcp53Service.Tcp53MinaIoChatDisposeHandler;
import com.galvatro.android53kf.activity.fragment.fragmentMain_vistors;
import com.galvatro.android53kf.activity.main.Main53kf;
import com.galvatro.android53kf.utils.ConfigManger;
import com.kf.visitors.entity.VistorsEntity;
import com.kf.visitors.service.AccMessage;
import com.kf.visitors.service.ConnVistorsService;
import com.kf.visitors.service.Tcp53MinaIoAccHandlerAdapter;

import org.apache.mina.transport.socket.SocketConnector;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubserver.StandInServer;

/**
 * The visitor tab of a logged-in agent against the stand-in: the list and its live changes, the
 * invitation and the visitor's detail screen; and the tabbed visitor screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WebVisitorsTest {
    /**
     * Started fresh for each test from the seed file and stopped in tearDown.
     */
    private StandInServer server;
    private Application app;
    private Intent mainIntent;
    /**
     * Null when no service was started or when a test has already destroyed it; tearDown checks
     * for this.
     */
    private ServiceController<ConnVistorsService> acc;
    /**
     * Only the invitation test starts it.
     */
    private ServiceController<Tcp53ConnectService> chat;
    /**
     * Set by openVisitorTab so that tests can click its tabs and title.
     */
    private Main53kf main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The classes passed here hold shared static state, and the returned ConfigManger is the
        // store that the login and settings below go into.
        ConfigManger config = freshSingletons(app, SqlDbMessage.class, SqlDbVistorJson.class,
                Tcp53MinaIoChatDisposeHandler.class, Tcp53MinaIoAccHandlerAdapter.class, ConnVistorsService.class);
        server = StandInServer.start(0, 0, 0, "stubs/server/seed.json");
        storeLogin(config, server);
        config.setString("alias", "demo.kf.vendor.example");
        // These keys, each set to "1", are the visitor permissions the agent is given for every
        // test.
        for (String key : new String[]{"yqdh_permission", "qzdh_permission", "fkly_permission", "fkdq_permission",
                "permission"}) {
            config.setString(key, "1");
        }
        // Every Main53kf in these tests opens on the "dongtai" tab, which holds
        // vistor_xrecycle_view.
        mainIntent = new Intent(app, Main53kf.class).putExtra("currenttab", "dongtai");
    }

    @After
    public void tearDown() {
        server.stop();
        if (chat != null) chat.destroy();
        if (acc != null) {
            // The static stop flag is raised before destroy, in the same order the connector test
            // uses.
            ConnVistorsService.isStopService = true;
            acc.destroy();
        }
    }

    @Test
    public void listShowsTheServersVisitorsAndFollowsArrivalsAndDepartures() throws Exception {
        // Arrives before the tab opens, so it must come from the initial list; the second arrives
        // afterwards and must come as a live change.
        String first = arrive(new HashMap<String, String>());
        RecyclerView list = openVisitorTab();
        waitFor(() -> shown(list).contains(first));
        String second = arrive(new HashMap<String, String>());
        waitFor(() -> shown(list).contains(second));

        Map<String, String> leave = new HashMap<>();
        leave.put("khid", first);
        server.visitorGo(leave, true);
        waitFor(() -> !shown(list).contains(first));
        // A departure removes only the matching row.
        assertTrue(shown(list).contains(second));
    }

    @Test
    public void aMessageSentAfterTheSessionDropsGoesOutWhenTheServiceReconnects() throws Exception {
        String first = arrive(new HashMap<String, String>());
        RecyclerView list = openVisitorTab();
        waitFor(() -> shown(list).contains(first));
        // Closing the session from the client side acts as a dropped connection; mHasNetWork turns
        // false once the service sees it.
        ConnVistorsService.getConnectFuture().getSession().closeNow();
        waitFor(() -> !ConnVistorsService.mHasNetWork);
        // This visitor arrives while the channel is down, so only the reconnect can bring it to
        // the list.
        String second = arrive(new HashMap<String, String>());

        while (shadowOf(app).getNextStartedService() != null) ;
        fragmentMain_vistors.getHandler().sendEmptyMessage(0); // asks for the list (ACL)
        waitFor(() -> shadowOf(app).getNextStartedService() != null);
        // Robolectric only recorded the start, so the test delivers it as the service's second
        // command.
        acc.startCommand(0, 2);
        waitFor(() -> shown(list).contains(second));
    }

    @Test
    public void destroyingTheServiceAfterAFailedConnectReleasesItsConnector() throws Exception {
        // Binding and then closing a socket leaves a port with nothing listening, so the service's
        // connect must fail.
        ServerSocket closed = new ServerSocket(0);
        ConfigManger.getInstance(app).setInt("TCP_Acc_Port", closed.getLocalPort());
        closed.close();
        acc = Robolectric.buildService(ConnVistorsService.class).create().startCommand(0, 1);
        waitFor(() -> ConnVistorsService.getConnectFuture() != null && ConnVistorsService.getConnectFuture().isDone());
        SocketConnector connector = ConnVistorsService.getConnector();

        ConnVistorsService.isStopService = true;
        acc.destroy();
        acc = null;
        // After destroy the MINA connector is disposing, so a failed connect does not leave it
        // running.
        assertTrue(connector.isDisposing());
    }

    @Test
    public void invitingAVisitorSendsIvtAndItsChatArrivesInTheTalkTab() throws Exception {
        // The chat channel must run for the invited visitor's session to reach the talk tab.
        chat = Robolectric.buildService(Tcp53ConnectService.class).create().startCommand(0, 1);
        String khid = arrive(new HashMap<String, String>());
        RecyclerView list = openVisitorTab();
        waitFor(() -> shown(list).contains(khid));

        // Row 0 is the only visitor present.
        list.getChildAt(0).findViewById(R.id.invite_to_talk).performClick();
        // Runs the work the click posted before the server is polled.
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, String> visitor = new HashMap<>();
        visitor.put("khid", khid);
        // The server's log for this visitor must contain the invitation text from the app's
        // resources.
        waitFor(() -> server.visitorMessages(visitor).toJSONString()
                .contains(app.getString(R.string.invitation_session_msg)));

        main.findViewById(R.id.main53kf_tab_talk).performClick();
        ListView talks = (ListView) main.findViewById(R.id.talkWithFriends_list);
        // Exactly one conversation: the invited visitor.
        waitFor(() -> talks.getAdapter() != null && talks.getAdapter().getCount() == 1);
        talks.performItemClick(talks.getChildAt(0), 0, 0);
        // The row opens ChatFriend with the visitor's khid as "userid".
        assertEquals(khid, nextStarted(com.galvatro.android53kf.activity.chat.ChatFriend.class).getStringExtra("userid"));
    }

    @Test
    public void theDetailScreenShowsTheVisitorsPageAndKeyword() throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("referrer", "http://www.baidu.com/s?wd=shoes");
        p.put("keyword", "shoes");
        // arrive adds its own page URL, which becomes the current page checked below.
        String khid = arrive(p);
        RecyclerView list = openVisitorTab();
        waitFor(() -> shown(list).contains(khid));

        list.getChildAt(0).findViewById(R.id.vistor_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click only recorded its intent, so the detail screen is built from that intent.
        ShowViestorsInfoActivity info = Robolectric.buildActivity(ShowViestorsInfoActivity.class,
                nextStarted(ShowViestorsInfoActivity.class)).setup().get();
        assertEquals("http://www.portal.example/shoes.html", text(info, R.id.item_vistors_currentPage_value));
        assertEquals("shoes", text(info, R.id.item_vistors_keyWord_value));
        assertEquals("http://www.baidu.com/s?wd=shoes", text(info, R.id.item_vistors_from_value));
        // The source is the name that the rows map to Baidu's icon.
        assertEquals("Baidu", text(info, R.id.item_vistors_searchType_value));
    }

    @Test
    public void everyRowOfAMultiRowFrameReachesTheList() throws Exception {
        String khid = arrive(new HashMap<String, String>());
        RecyclerView list = openVisitorTab();
        waitFor(() -> shown(list).contains(khid));

        // A Protocol-2 frame: the decoder gives each array element the frame's PackageId.
        String packageId = UUID.randomUUID().toString();
        Tcp53MinaIoAccHandlerAdapter.getInstance(app).messageReceived(null,
                Arrays.asList(accRow(packageId, "800009001"), accRow(packageId, "800009002")));
        // Both rows carry the same PackageId, yet both are listed, so rows within one frame are
        // not deduplicated against each other.
        waitFor(() -> shown(list).containsAll(Arrays.asList("800009001", "800009002")));

        // A package seen in an earlier frame is skipped; the ones after it still reach the list.
        Tcp53MinaIoAccHandlerAdapter.getInstance(app).messageReceived(null,
                Arrays.asList(accRow(packageId, "800009003"), accRow(UUID.randomUUID().toString(), "800009004")));
        // Waiting for the later row first means the earlier one, had it been kept, would already
        // be shown.
        waitFor(() -> shown(list).contains("800009004"));
        assertFalse(shown(list).contains("800009003"));
    }

    @Test
    public void pullingUpAtTheEndShowsTheVisitorsPastTheFirstFifty() throws Exception {
        // Sixty visitors are more than the first page of 50.
        for (int i = 0; i < 60; i++) arrive(new HashMap<String, String>());
        ActivityController<Main53kf> opened = Robolectric.buildActivity(Main53kf.class, mainIntent).setup();
        acc = Robolectric.buildService(ConnVistorsService.class).create().startCommand(0, 1);
        RecyclerView list = (RecyclerView) opened.get().findViewById(R.id.vistor_xrecycle_view);
        waitFor(() -> list.getAdapter().getItemCount() == 50);

        // Scrolling to the last row starts the pull-up load; idling three seconds of looper time
        // lets it and its delayed posts run.
        list.smoothScrollToPosition(49);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The adapter is counted, not the laid-out rows, because off-screen visitors have no child
        // view.
        assertEquals(60, list.getAdapter().getItemCount());
        opened.pause().stop().destroy(); // ends the tab's list timer, which more than 50 visitors start
    }

    @Test
    public void theVisitorsTitleOpensThemInTabsByTimeAndByPageCount() throws Exception {
        String once = arrive(new HashMap<String, String>());
        Thread.sleep(1100); // arrival times are in seconds
        Map<String, String> p = new HashMap<>();
        // Arriving again with the same khid gives "twice" two page views, so the count tab puts it
        // first; it is also the newer arrival, so the time tab does too.
        String twice = arrive(p);
        p.put("khid", twice);
        arrive(p);
        RecyclerView list = openVisitorTab();
        waitFor(() -> shown(list).containsAll(Arrays.asList(once, twice)));

        main.findViewById(R.id.main_title).performClick();
        ActivityController<WebVistorsActivity> opened = Robolectric.buildActivity(WebVistorsActivity.class,
                nextStarted(WebVistorsActivity.class)).setup();
        WebVistorsActivity screen = opened.get();
        ListView byTime = (ListView) screen.findViewById(R.id.web_vistors_time_fragment);
        ListView byCount = (ListView) screen.findViewById(R.id.web_vistors_count_fragment);
        waitFor(() -> byCount.getAdapter() != null && khids(byCount).equals(Arrays.asList(twice, once)));
        assertEquals(Arrays.asList(twice, once), khids(byTime));

        // A second tap on the shown tab turns its order round.
        ViewGroup timeTab = (ViewGroup) ((TextView) screen.findViewById(R.id.vistors_icon_titile_txtv)).getParent();
        timeTab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second tap turns the time order round, oldest first.
        assertEquals(Arrays.asList(once, twice), khids(byTime));

        Map<String, String> leave = new HashMap<>();
        leave.put("khid", once);
        server.visitorGo(leave, true);
        // One departure updates both tabs.
        waitFor(() -> khids(byCount).equals(Arrays.asList(twice)) && khids(byTime).equals(Arrays.asList(twice)));

        // Closing the screen stops the visitor channel (the test plays the system: it destroys the
        // stopped service and starts the one asked for); the tab follows arrivals again, no pull needed.
        opened.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the screen made the service stop itself.
        assertTrue(shadowOf(acc.get()).isStoppedBySelf());
        acc.destroy();
        // A one-element array carries the intent out of the lambda, which can only capture
        // effectively final locals.
        Intent[] restart = new Intent[1];
        waitFor(() -> (restart[0] = shadowOf(app).getNextStartedService()) != null);
        acc = Robolectric.buildService(ConnVistorsService.class, restart[0]).create().startCommand(0, 2);
        // After the restart the tab holds only the remaining visitor.
        waitFor(() -> shown(list).equals(Arrays.asList(twice)));
        String later = arrive(new HashMap<String, String>());
        waitFor(() -> shown(list).contains(later));
    }

    // ------------------------------------------------------------------ helpers

    private static List<String> khids(ListView list) {
        // Reads entities from the adapter, so every item counts, not only the rows on screen.
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(((VistorsEntity) list.getAdapter().getItem(i)).getKhid());
        return ids;
    }

    private static AccMessage accRow(String packageId, String khid) throws Exception {
        // Builds what the decoder hands the handler for one row: headers naming the package, and
        // an ACC body with the time in seconds.
        AccMessage message = new AccMessage();
        message.getHeaders().put("PackageId", packageId);
        message.getHeaders().put("PackageType", "1");
        message.setBody(new JSONObject().put("cmd", "ACC").put("khid", khid)
                .put("time", String.valueOf(System.currentTimeMillis() / 1000)).put("khname", "").put("from", "")
                .put("keyword", "").put("tracesize", "1").put("area", "").put("last_url", "http://www.portal.example/")
                .put("ip", "127.0.0.2").put("status", "0").toString());
        return message;
    }

    /** Main53kf on its visitor tab, with the visitor channel's service running. */
    private RecyclerView openVisitorTab() throws Exception {
        // Activity first, then the visitor service with startId 1; tests that restart it use
        // startId 2.
        main = Robolectric.buildActivity(Main53kf.class, mainIntent).setup().get();
        acc = Robolectric.buildService(ConnVistorsService.class).create().startCommand(0, 1);
        return (RecyclerView) main.findViewById(R.id.vistor_xrecycle_view);
    }

    private String arrive(Map<String, String> p) {
        p.put("page", "http://www.portal.example/shoes.html");
        // Every visitor gets the same page, and the server's khid is returned for matching against
        // rows.
        return server.visitorArrive(p, "127.0.0.1").getString("khid");
    }

    /** The names on the rows the list shows (a visitor without a name shows its khid). */
    private static List<String> shown(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Only rows currently laid out are read, and children without a vistor_name view are
        // skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.vistor_name);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    private static String text(Activity activity, int id) {
        // The view must be a TextView, or the cast fails.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
