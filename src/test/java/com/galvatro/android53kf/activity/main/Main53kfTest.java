/*
 * Drives the main activity under Robolectric. The first test checks which tab and title it shows
 * as the start intent, a handler message, a notification tap, the talk search and tab clicks
 * arrive. The second test runs a StandInServer and checks how the status label follows the main
 * channel's login, the online/offline picker and a restart. Most steps only queue work on the main
 * looper, so each is followed by idling that looper before the assertions read views. Replies from
 * the server come in on other threads, so the status label is polled with waitFor rather than read
 * once.
 */
package com.galvatro.android53kf.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.galvatro.android53kf.StandInTestSupport.freshSingletons;
import static com.galvatro.android53kf.StandInTestSupport.login;
import static com.galvatro.android53kf.StandInTestSupport.nextStarted;
import static com.galvatro.android53kf.StandInTestSupport.startStandIn;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.Tcp53Service.Tcp53ConnectService;
import com.galvatro.android53kf.utils.ConfigManger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubserver.StandInServer;

/**
 * The main screen: the tab an intent or a notification asks for, the title that follows the tab,
 * the badges, the chrome the talk search hides, and the online/offline picker in the title.
 */
@RunWith(RobolectricTestRunner.class)
public class Main53kfTest {

    /**
     * Reads a TextView's current text by view id; an id that names a view of another type fails
     * with ClassCastException.
     */
    private static String text(Main53kf main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The first half runs without a server: the tab, title, badges and chrome all change from
     * local input alone.
     */
    @Test
    public void tabsFollowTheIntentTheClicksAndANotificationTapAndTheSearchHidesTheChrome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Run before the activity is built, so whatever freshSingletons sets up is in place when
        // the screen's onCreate runs.
        freshSingletons(app);
        // The currenttab extra dongtai makes the screen start on the visitor tab, which is why the
        // title reads 访客 and the fragment tagged huihua is hidden.
        ActivityController<Main53kf> controller = Robolectric.buildActivity(Main53kf.class,
                new Intent().putExtra("currenttab", "dongtai")).setup();
        Main53kf main = controller.get();
        // The activity and its handler are reached through static getters, so code that has no
        // reference to this instance can still talk to it, as the next message does.
        assertSame(main, Main53kf.getMain53Activity());
        assertEquals("访客", text(main, R.id.main_title));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("huihua").isHidden());

        // A message with what 0 and obj 3 updates the visitor count: once the looper runs it, the
        // static vistorNum is 3 and the badge shows "3" and turns visible.
        Main53kf.getHandle().sendMessage(Message.obtain(null, 0, 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, Main53kf.vistorNum);
        assertEquals("3", text(main, R.id.main53kf_vistor_num));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main53kf_vistor_num).getVisibility());

        // Tapping the notice of a new message brings the running screen to the talk tab.
        app.sendOrderedBroadcast(new Intent("53kf.action.SQST").putExtra("msg", "你好").putExtra("nickname", "访客"), null);
        // Lets the ordered broadcast reach its receiver, which posts the notification read on the
        // next line.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content PendingIntent keeps the Intent it was made from; handing that
        // to newIntent replays the tap on the running activity, which must then switch to the talk
        // tab.
        controller.newIntent(shadowOf(shadowOf(notices).getAllNotifications().get(0).contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("会话", text(main, R.id.main_title));
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("huihua").isHidden());

        // The talk search hides the title and the tabs (5), closing it shows them again (6).
        main.findViewById(R.id.etSearch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.fragment_main).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main53kf_tabs).getVisibility());
        // The search opens as a dialog, and its cancel view is what brings the title and the tabs
        // back.
        ShadowDialog.getLatestDialog().findViewById(R.id.search_cancel_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_main).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main53kf_tabs).getVisibility());

        // Clicking the visitor tab returns to the starting state, so the tab switch is checked in
        // both directions.
        main.findViewById(R.id.main53kf_tab_vistor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("访客", text(main, R.id.main_title));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("huihua").isHidden());
    }

    /** The dot and the 我 tab follow the main channel's login; the dot follows the picker and a restart. */
    @Test
    public void thePickerSetsTheAgentOfflineOnTheServerAndARestartShowsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // freshSingletons hands back the ConfigManger whose state key the assertions below read.
        ConfigManger config = freshSingletons(app);
        // Started before login and the screen so both can reach it; the finally block stops it
        // even when an assertion fails.
        StandInServer server = startStandIn();
        // Stays null until the service is built, so the finally block destroys it only if the test
        // got that far.
        ServiceController<Tcp53ConnectService> service = null;
        try {
            login("kefu1", "kefu1abc");
            // The screen is built from the intent nextStarted returns after the login step, as the
            // app would open it.
            ActivityController<Main53kf> controller = Robolectric.buildActivity(Main53kf.class, nextStarted()).setup();
            Main53kf main = controller.get();
            // Before the main channel has logged in, the status reads offline.
            assertEquals("离线", text(main, R.id.statetv));
            // The main channel's login says the agent is online.
            service = Robolectric.buildService(Tcp53ConnectService.class).create().startCommand(0, 1);
            // The login reply arrives on the channel's thread and only then updates the label, so
            // the label is polled; state 1 in config goes with the online label.
            waitFor(main, "在线");
            assertEquals(1, config.getInt("state"));
            // ... and stores the agent's details, which the 我 tab shows at once.
            ListView info = (ListView) main.findViewById(R.id.set_info);
            // Row 0 of the 我 tab's list holds the agent's nickname under showValue, filled from
            // what the login stored.
            assertEquals("客服小李", ((Map<?, ?>) info.getAdapter().getItem(0)).get("showValue"));

            // The picker is a PopupWindow; clicking its lixianlayout row asks the server to set
            // the agent offline, and the reply turns the label to offline and the stored state to
            // 0.
            main.findViewById(R.id.talk_pick_layout).performClick();
            shadowOf(app).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.lixianlayout).performClick();
            waitFor(main, "离线");
            assertEquals(0, config.getInt("state"));

            // The first screen is fully torn down before a new one is built, so the offline label
            // on the new instance can only come from what was stored.
            controller.pause().stop().destroy();
            assertEquals("离线", text(Robolectric.buildActivity(Main53kf.class).setup().get(), R.id.statetv));
        } finally {
            if (service != null) service.destroy();
            server.stop();
        }
    }

    /**
     * Polls up to 250 times with 20 ms sleeps, about 5 seconds, idling the main looper each round
     * so updates posted from other threads run; the closing assertEquals turns a timeout into a
     * failure that names both labels.
     */
    private static void waitFor(Main53kf main, String label) throws InterruptedException {
        for (int i = 0; i < 250 && !label.equals(text(main, R.id.statetv)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(label, text(main, R.id.statetv));
    }
}
