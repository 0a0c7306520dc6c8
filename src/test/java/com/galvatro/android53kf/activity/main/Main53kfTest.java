package com.galvatro.android53kf.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.activity.loginmodule.LoginModuleTest;
import com.galvatro.android53kf.utils.ConfigManger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StandInServer;

/**
 * The main screen: the tab an intent asks for, the title that follows the tab, the badges, and
 * the online/offline picker in the title.
 */
@RunWith(RobolectricTestRunner.class)
public class Main53kfTest {

    private static String text(Main53kf main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsFollowTheIntentAndTheClicksAndBadgesShowTheCounts() throws Exception {
        LoginModuleTest.freshSingletons(RuntimeEnvironment.getApplication());
        ActivityController<Main53kf> controller = Robolectric.buildActivity(Main53kf.class,
                new Intent().putExtra("currenttab", "dongtai")).setup();
        Main53kf main = controller.get();
        assertSame(main, Main53kf.getMain53Activity());
        assertEquals("访客", text(main, R.id.main_title));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("huihua").isHidden());

        Main53kf.getHandle().sendMessage(Message.obtain(null, 0, 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, Main53kf.vistorNum);
        assertEquals("3", text(main, R.id.main53kf_vistor_num));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main53kf_vistor_num).getVisibility());

        main.findViewById(R.id.main53kf_tab_talk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("会话", text(main, R.id.main_title));
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("huihua").isHidden());

        // A notification for the visitors reaches the running screen.
        controller.newIntent(new Intent().putExtra("currenttab", "dongtai"));
        assertEquals("访客", text(main, R.id.main_title));
    }

    @Test
    public void thePickerSetsTheAgentOnlineOnTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConfigManger config = LoginModuleTest.freshSingletons(app);
        StandInServer server = LoginModuleTest.startStandIn();
        try {
            // As the login reply leaves them
            config.setString("UserId", "10001");
            config.setString("CompanyId", "72000001");
            config.setString("cloud_host_http_port", String.valueOf(server.httpPort()));
            Main53kf main = Robolectric.buildActivity(Main53kf.class, new Intent()).setup().get();
            assertEquals("离线", text(main, R.id.statetv));

            main.findViewById(R.id.talk_pick_layout).performClick();
            shadowOf(app).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.zaixianlayout).performClick();
            for (int i = 0; i < 250 && config.getInt("state") != 1; i++) {
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, config.getInt("state"));
            assertEquals("在线", text(main, R.id.statetv));
        } finally {
            server.stop();
        }
    }
}
