package com.galvatro.android53kf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galvatro.android53kf.activity.loginmodule.LoginActivity;
import com.galvatro.android53kf.activity.loginmodule.LoginModuleTest;
import com.galvatro.android53kf.activity.main.Main53kf;
import com.galvatro.android53kf.utils.ConfigManger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class H1Shots {
    static void shot(Activity a, String name) throws Exception {
        for (int i = 0; i < 10; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/h1-shots/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void shots() throws Exception {
        ConfigManger config = LoginModuleTest.freshSingletons(RuntimeEnvironment.getApplication());
        StandInServer server = LoginModuleTest.startStandIn();
        try {
            android.app.Application app = RuntimeEnvironment.getApplication();
            for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
                if (w.broadcastReceiver instanceof com.galvatro.android53kf.Tcp53Service.TcpReceiver) app.unregisterReceiver(w.broadcastReceiver);
            }
            android.content.IntentFilter sqst = new android.content.IntentFilter("53kf.action.SQST");
            sqst.setPriority(1000);
            app.registerReceiver(new android.content.BroadcastReceiver() {
                @Override
                public void onReceive(android.content.Context context, Intent intent) {
                    goAsync();
                    new com.galvatro.android53kf.Tcp53Service.TcpReceiver().onReceive(context, intent);
                }
            }, sqst);
            config.setInt("isFirstIn", 1);
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            shot(login, "login");
            ((TextView) login.findViewById(R.id.login_account_edt)).setText("kefu1");
            ((TextView) login.findViewById(R.id.login_password_edt)).setText("kefu1abc");
            login.findViewById(R.id.login_btn).performClick();
            Intent next = null;
            for (int i = 0; i < 300 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                Thread.sleep(20);
            }
            Main53kf main = Robolectric.buildActivity(Main53kf.class, next).setup().get();
            shot(main, "tab_talk0");
            org.robolectric.android.controller.ServiceController<com.galvatro.android53kf.Tcp53Service.Tcp53ConnectService> svc = Robolectric.buildService(com.galvatro.android53kf.Tcp53Service.Tcp53ConnectService.class).create().startCommand(0, 1);
            Thread.sleep(1500);
            System.out.println("H1 state=" + config.getInt("state") + " label=" + ((TextView) main.findViewById(R.id.statetv)).getText());
            shot(main, "tab_talk");
            main.findViewById(R.id.talk_pick_layout).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View pv = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            pv.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            pv.layout(0, 0, pv.getMeasuredWidth(), pv.getMeasuredHeight());
            Bitmap pb = Bitmap.createBitmap(pv.getMeasuredWidth(), pv.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            pv.draw(new Canvas(pb));
            try (FileOutputStream out = new FileOutputStream("/tmp/h1-shots/popup.png")) { pb.compress(Bitmap.CompressFormat.PNG, 100, out); }
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
            org.robolectric.Robolectric.buildService(com.kf.visitors.service.ConnVistorsService.class).create().startCommand(0, 1);
            java.util.Map<String,String> p = new java.util.HashMap<>(); p.put("page", "http://www.portal.example/shoes.html");
            server.visitorArrive(p, "127.0.0.1");
            p = new java.util.HashMap<>(); p.put("page", "http://www.portal.example/a.html"); p.put("name", "张三");
            String kh = server.visitorArrive(p, "127.0.0.1").getString("khid");
            p = new java.util.HashMap<>(); p.put("khid", kh); p.put("text", "你好，在吗");
            server.visitorSay(p);
            Thread.sleep(1500);
            main.findViewById(R.id.main53kf_tab_vistor).performClick();
            shot(main, "tab_vistor");
            main.findViewById(R.id.btn_vistor).performClick();
            shot(main, "tab_vistor_all");
            main.findViewById(R.id.btn_vistor).performClick();
            main.findViewById(R.id.main53kf_tab_talk).performClick();
            shot(main, "tab_talk2");
            main.findViewById(R.id.etSearch).performClick();
            shot(main, "talk_search");
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.search_cancel_view).performClick();
            main.findViewById(R.id.main53kf_tab_history).performClick();
            shot(main, "tab_history");
            main.findViewById(R.id.main53kf_tab_set).performClick();
            shot(main, "tab_set");
        } finally {
            server.stop();
        }
    }
}
