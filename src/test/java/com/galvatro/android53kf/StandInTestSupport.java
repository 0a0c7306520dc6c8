package com.galvatro.android53kf;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import com.galvatro.android53kf.SqlliteDB.Entities.User;
import com.galvatro.android53kf.SqlliteDB.SqlDbCompany;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.SqlliteDB.SqlDbRelation;
import com.galvatro.android53kf.Tcp53Service.Tcp53ConnectService;
import com.galvatro.android53kf.Tcp53Service.Tcp53MinaIoChatDisposeHandler;
import com.galvatro.android53kf.Tcp53Service.TcpReceiver;
import com.galvatro.android53kf.activity.loginmodule.LoginActivity;
import com.galvatro.android53kf.handler.TimeClientHandler;
import com.galvatro.android53kf.log.CrashApplication;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Notification53Manager;
import com.kf.visitors.service.ConnVistorsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StandInServer;

/** What the tests against the stand-in server share. */
public final class StandInTestSupport {
    private StandInTestSupport() {
    }

    /**
     * The app's singletons outlive a test, while each test gets a new application: this makes
     * ConfigManger, SqlDbMethod, TimeClientHandler, Notification53Manager, the Company and Relation
     * tables that every login's COT fills, and the given classes
     * anew (their instance and their static handler), as the application's start does, and
     * empties the channels' static queues.
     */
    public static ConfigManger freshSingletons(Application app, Class<?>... more) throws Exception {
        List<Class<?>> types = new ArrayList<>(Arrays.asList(more));
        types.addAll(Arrays.asList(ConfigManger.class, SqlDbMethod.class, TimeClientHandler.class,
                Notification53Manager.class, SqlDbCompany.class, SqlDbRelation.class));
        for (Class<?> type : types) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && (field.getType() == type || field.getName().equals("handler"))) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Tcp53ConnectService.isConnect = false;
        Tcp53ConnectService.messageList.clear();
        ConnVistorsService.messageList.clear();
        Tcp53MinaIoChatDisposeHandler.getLeaveList().clear();
        CrashApplication.config = ConfigManger.getInstance(app);
        CrashApplication.dbMethod = SqlDbMethod.getInstance(app);
        return CrashApplication.config;
    }

    /** The app's URLs carry no port, so the stand-in answers on 80. */
    public static StandInServer startStandIn() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return StandInServer.start(80, 0, 0, "stubs/server/seed.json");
            } catch (BindException e) {
                if (i == 300) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** What the login stores from kefu1's reply, with both channels pointed at the stand-in. */
    public static void storeLogin(ConfigManger config, StandInServer server) {
        config.setString("UserId", "10001");
        config.setString("CompanyId", "72000001");
        config.setString("Account", "kefu1");
        config.setString("worker_id", "1");
        config.setString("jd_permission", "admin");
        config.setString("webvistorcheck_permission", "1");
        config.setBool("isLgn", true);
        config.setString("TCP_ServiceAdress", StandInServer.HOST_TCP);
        config.setInt("TCP_port", server.tcpPort());
        config.setString("TCP_Ips", StandInServer.HOST_ACC);
        config.setInt("TCP_Acc_Port", server.accPort());
    }

    /** Fills in LoginActivity (past the first-run guide) and taps login. */
    public static void login(String account, String password) {
        ConfigManger.getInstance(RuntimeEnvironment.getApplication()).setInt("isFirstIn", 1);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_account_edt, account);
        type(login, R.id.login_password_edt, password);
        login.findViewById(R.id.login_btn).performClick();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Starts the main channel's service as the login does, and waits until the LGN reply stores the agent. */
    public static ServiceController<Tcp53ConnectService> startMainChannel() throws Exception {
        ServiceController<Tcp53ConnectService> service =
                Robolectric.buildService(Tcp53ConnectService.class).create().startCommand(0, 1);
        waitFor(() -> !rows("select * from User where userid=?", new User(), "10001").isEmpty());
        return service;
    }

    public static <T> List<T> rows(String sql, T type, String... args) {
        List<T> list = SqlDbMethod.getInstance(RuntimeEnvironment.getApplication()).SelectSQL(sql, args, type);
        return list == null ? new ArrayList<T>() : list;
    }

    /**
     * Robolectric hands every ordered broadcast to one TcpReceiver object and sets its result when
     * the broadcast is sent, so two queued together (a talk's start and its first words) would
     * finish one result twice; a device makes a receiver per broadcast, and so does this.
     */
    public static void oneTcpReceiverPerBroadcast(Application app) {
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
    }

    /** Runs the main looper until an activity is started, and returns its intent. */
    public static Intent nextStarted() throws Exception {
        return nextStarted(null);
    }

    /** Runs the main looper until an activity of the type is started, and returns its intent. */
    public static Intent nextStarted(Class<? extends Activity> type) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && (type == null || type.getName().equals(next[0].getComponent().getClassName())));
        return next[0];
    }

    /** Runs the main looper until done holds. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
