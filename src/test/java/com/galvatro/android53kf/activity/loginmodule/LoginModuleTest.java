/*
 * Runs the start and login screens under Robolectric against the StandInServer, from the launcher
 * through the guide, login, registration and password reset to Main53kf, plus the ways the server
 * can end a session. Each test reads ConfigManger and the Intents each step started. Screens are
 * chained by passing the Intent from nextStarted to start, which aims it at the expected class.
 * The control helper reaches the server's HTTP control interface to read texted codes, suspend an
 * account and push commands. connect builds a fresh Tcp53ConnectService so a push has a logged-in
 * main channel to travel over. setUp resets the singletons and starts the server; tearDown
 * destroys any service connect left and stops the server.
 */
package com.galvatro.android53kf.activity.loginmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.galvatro.android53kf.StandInTestSupport.freshSingletons;
import static com.galvatro.android53kf.StandInTestSupport.login;
import static com.galvatro.android53kf.StandInTestSupport.nextStarted;
import static com.galvatro.android53kf.StandInTestSupport.startStandIn;
import static com.galvatro.android53kf.StandInTestSupport.type;
import static com.galvatro.android53kf.StandInTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.widget.CheckBox;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.Tcp53Service.Tcp53ConnectService;
import com.galvatro.android53kf.activity.main.Main53kf;
import com.galvatro.android53kf.revision.guide.GuideActivity;
import com.galvatro.android53kf.utils.ConfigManger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Scanner;

import stubserver.StandInServer;

/**
 * The start and the login module, from the launcher to Main53kf, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginModuleTest {

    private StandInServer server;
    private Application app;
    private ConfigManger config;
    /**
     * Set only by connect; stays null in tests that never call it.
     */
    private ServiceController<Tcp53ConnectService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Returns the ConfigManger the assertions read and the tests preset values in.
        config = freshSingletons(app);
        server = startStandIn();
    }

    @After
    public void tearDown() {
        // Destroys only the last service connect built, since connect already destroyed the
        // earlier ones.
        if (service != null) service.destroy();
        server.stop();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setClass points the Intent at the given class, so either a started Intent or a blank one
        // can be used; setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
    }

    /** The code the stand-in "texted" to the account. */
    private String smsCode(String account) throws Exception {
        // The control reply is a JSON object whose code field holds the digits to type.
        return new JSONObject(control("sms?account=" + account)).getString("code");
    }

    /** ValidationPhone and ResetPassWord as both flows run them, up to the login. */
    private void validateAndSetPassword(Intent validation, String account, String password) throws Exception {
        // Checked before the screen is built, so a flow that went elsewhere fails here and not on
        // a missing view.
        assertEquals(ValidationPhone.class.getName(), validation.getComponent().getClassName());
        ValidationPhone phone = start(ValidationPhone.class, validation);
        // Types the code the server recorded for this account, so the validation succeeds.
        type(phone, R.id.ltval_inputvalidationnum_edt, smsCode(account));
        phone.findViewById(R.id.ltval_inputvalidationnum_btn).performClick();
        Intent reset = nextStarted();
        assertEquals(ResetPassWord.class.getName(), reset.getComponent().getClassName());
        ResetPassWord resetPassWord = start(ResetPassWord.class, reset);
        type(resetPassWord, R.id.reset_password1_edt, password);
        type(resetPassWord, R.id.reset_password2_edt, password);
        resetPassWord.findViewById(R.id.reset_password_btn).performClick();
        // Both flows end by logging in with the new password and opening Main53kf.
        assertEquals(Main53kf.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void firstRunShowsTheGuideAndSkipOpensLogin() throws Exception {
        // Only create runs here. isFirstIn has not been set to 1, as the other flows set it, so
        // the launch goes to the guide first.
        Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_MAIN)).create();
        Intent guide = nextStarted();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        // page_from tells the guide it was opened from the launcher.
        assertEquals("page_logo", guide.getStringExtra("page_from"));

        GuideActivity guideActivity = start(GuideActivity.class, guide);
        guideActivity.findViewById(R.id.skip).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Skipping the guide stores isFirstIn as 1, the same value the later flows preset so they
        // skip the guide.
        assertEquals(1, config.getInt("isFirstIn"));
    }

    @Test
    public void loginStoresTheReplyStartsBothChannelsAndOpensMain() throws Exception {
        // Set true beforehand so the check below shows that the login clears it.
        config.setBool("is_exit_app", true);
        login("kefu1", "kefu1abc");
        Intent main = nextStarted();
        assertEquals(Main53kf.class.getName(), main.getComponent().getClassName());
        assertEquals("10001", config.getString("UserId"));
        assertEquals("72000001", config.getString("CompanyId"));
        assertEquals("kefu1", config.getString("Account"));
        // The ports stored from the login reply must match the ones the server is listening on.
        assertEquals(server.tcpPort(), config.getInt("TCP_port"));
        assertEquals(server.accPort(), config.getInt("TCP_Acc_Port"));
        assertEquals("tcp.api.vendor.example", config.getString("TCP_ServiceAdress"));
        assertEquals("demo.kf.vendor.example", config.getString("alias"));
        assertEquals("admin", config.getString("jd_permission"));
        assertFalse(config.getBool("is_exit_app"));
        assertTrue(config.getBool("isLgn"));
        // Besides opening Main53kf, the login starts the main channel service.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(Tcp53ConnectService.class.getName(), service.getComponent().getClassName());

        // A later start from the launcher logs in with the saved account by itself.
        config.setString("UserId", "");
        // With UserId cleared, the launcher start has to log in again with the saved account,
        // which sets UserId back to 10001.
        Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertEquals(Main53kf.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("10001", config.getString("UserId"));
    }

    @Test
    public void wrongPasswordOrEmptyFieldStaysOnLoginWithTheMessage() throws Exception {
        login("kefu1", "wrong1");
        // The rejection comes back asynchronously, so the test waits until a toast exists before
        // reading it.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // A failed login leaves UserId empty and starts nothing.
        assertEquals("", config.getString("UserId"));

        // An empty password gets its own message.
        login("kefu1", "");
        assertEquals("账号和密码不能为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registrationEndsLoggedIn() throws Exception {
        // Marks the first run done so these flows start past the guide.
        config.setInt("isFirstIn", 1);
        Registered registered = start(Registered.class, new Intent());
        type(registered, R.id.ltreg_inputphonenum_edt, "13912345678");
        ((CheckBox) registered.findViewById(R.id.ltreg_Agreed_ckbx)).setChecked(true);
        registered.findViewById(R.id.ltreg_registered_btn).performClick();
        // Registration continues into the same validation and reset steps, with the phone number
        // as the account.
        validateAndSetPassword(nextStarted(), "13912345678", "abc12345");
        assertEquals("13912345678", config.getString("Account"));
        // The new user id comes from the server, so only its presence is checked.
        assertFalse(config.getString("UserId").isEmpty());
    }

    @Test
    public void forgotPasswordEndsLoggedInWithTheNewPassword() throws Exception {
        config.setInt("isFirstIn", 1);
        LoginActivity login = start(LoginActivity.class, new Intent());
        type(login, R.id.login_account_edt, "kefu2");
        login.findViewById(R.id.login_forget_tv).performClick();
        Intent validation = nextStarted();
        assertEquals(1010, validation.getIntExtra("HTTP_FGT_PASSWORD_KEY", 0));
        validateAndSetPassword(validation, "kefu2", "new2pass");
        // The reset password logged in as kefu2, whose user id is 10002.
        assertEquals("10002", config.getString("UserId"));
    }

    @Test
    public void serverLogoutBringsLoginBackWithoutLoggingInAgain() throws Exception {
        login("kefu1", "kefu1abc");
        assertEquals(Main53kf.class.getName(), nextStarted().getComponent().getClassName());
        // The push needs a main channel that has logged in.
        connect();
        push("LOT");
        Intent back = nextStarted();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        start(LoginActivity.class, back);
        shadowOf(Looper.getMainLooper()).idle();
        // Idles, sleeps, then idles again so a delayed automatic login would have started an
        // activity; null shows none did after a server logout.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** NCO, CCOL and a suspended account bring login back with their notice; ICOL ends the process. */
    @Test
    public void forcedOfflineShowsItsNoticeOrEndsTheProcess() throws Exception {
        login("kefu1", "kefu1abc");
        assertEquals(Main53kf.class.getName(), nextStarted().getComponent().getClassName());
        connect();
        push("NCO");
        Intent back = nextStarted();
        assertEquals("NCO", back.getStringExtra("isForceToLeave"));
        // Cleared so the toast read next comes from this LoginActivity start.
        ShadowToast.reset();
        start(LoginActivity.class, back);
        assertEquals("您的账号已经被强制下线", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Each push is preceded by a fresh connection, since the previous one was ended by the
        // server.
        connect();
        ShadowToast.reset();
        push("CCOL");
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("您的账号已经被强制下线", ShadowToast.getTextOfLatestToast());

        // The main channel's login answers status 2 for a suspended account.
        control("suspend?account=kefu1");
        ShadowToast.reset();
        connect();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("该工号已被停职", ShadowToast.getTextOfLatestToast());

        // Lifts the suspension so the next connection logs in and can receive ICOL.
        control("suspend?account=kefu1&on=0");
        connect();
        // Cleared so wasKilled reflects only this push.
        ShadowProcess.clearKilledProcesses();
        push("ICOL");
        // The process is ended asynchronously after the push arrives, so the test polls for it.
        waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** The stand-in's control interface. */
    private static String control(String call) throws Exception {
        // A Scanner with the \A delimiter returns the whole response body as one token.
        return new Scanner(new URL("http://login.api.vendor.example/control/" + call).openStream(), "UTF-8")
                .useDelimiter("\\A").next();
    }

    /** Starts the main channel's service as the login does (a new one each time); tearDown ends the last. */
    private void connect() {
        // Destroys the previous instance so only one main channel service is running.
        if (service != null) service.destroy();
        service = Robolectric.buildService(Tcp53ConnectService.class);
        service.create().startCommand(0, 1);
    }

    /** Has the stand-in push cmd once the app's main channel has logged in. */
    private static void push(String cmd) throws Exception {
        // Polls up to 250 times, 20 ms apart (about 5 seconds), until the server reports the
        // command sent, which happens only after the app's channel has logged in; if it never
        // does, the loop ends quietly and the next assertion fails.
        for (int i = 0; i < 250 && !control("push?account=kefu1&cmd=" + cmd).contains("sent"); i++) {
            Thread.sleep(20);
        }
    }
}
