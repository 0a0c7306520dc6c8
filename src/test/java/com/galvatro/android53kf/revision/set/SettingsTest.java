package com.galvatro.android53kf.revision.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.Entities.ChatMsgEntity;
import com.galvatro.android53kf.SqlliteDB.Entities.User;
import com.galvatro.android53kf.SqlliteDB.SqlDbMessage;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.SqlliteDB.SqlDbUser;
import com.galvatro.android53kf.Tcp53Service.Tcp53ConnectService;
import com.galvatro.android53kf.Tcp53Service.Tcp53MinaIoChatDisposeHandler;
import com.galvatro.android53kf.activity.chat.ChatFriend;
import com.galvatro.android53kf.activity.loginmodule.LoginActivity;
import com.galvatro.android53kf.activity.loginmodule.LoginModuleTest;
import com.galvatro.android53kf.activity.main.Main53kf;
import com.galvatro.android53kf.activity.set.AboutUsActivity;
import com.galvatro.android53kf.activity.set.CommonSetting;
import com.galvatro.android53kf.activity.set.ModifypwActivity;
import com.galvatro.android53kf.activity.set.SetMyArea;
import com.galvatro.android53kf.activity.set.SetMyAreaCity;
import com.galvatro.android53kf.activity.set.SetMyNickname;
import com.galvatro.android53kf.activity.set.SetfontActivity;
import com.galvatro.android53kf.activity.set.VoiceSetting;
import com.galvatro.android53kf.handler.TimeClientHandler;
import com.galvatro.android53kf.log.CrashApplication;
import com.galvatro.android53kf.revision.guide.GuideActivity;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Constants;
import com.galvatro.android53kf.utils.Filestool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StandInServer;

/**
 * Me and settings (jobs 25-30) as the user runs them, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private StandInServer server;
    private Application app;
    private ConfigManger config;
    private ServiceController<Tcp53ConnectService> mainChannel;

    @Before
    public void setUp() throws Exception {
        // The app's singletons outlive a test; each test makes them anew.
        for (Class<?> type : new Class<?>[]{ConfigManger.class, SqlDbMethod.class, SqlDbMessage.class, SqlDbUser.class,
                TimeClientHandler.class, Tcp53MinaIoChatDisposeHandler.class}) {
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
        app = RuntimeEnvironment.getApplication();
        config = ConfigManger.getInstance(app);
        CrashApplication.config = config;
        CrashApplication.dbMethod = SqlDbMethod.getInstance(app);
        server = LoginModuleTest.startStandIn();
        // What the login stores from its reply.
        config.setString("UserId", "10001");
        config.setString("CompanyId", "72000001");
        config.setString("Account", "kefu1");
        config.setString("jd_permission", "admin");
        config.setString("TCP_ServiceAdress", StandInServer.HOST_TCP);
        config.setInt("TCP_port", server.tcpPort());
    }

    @After
    public void tearDown() {
        if (mainChannel != null) mainChannel.destroy();
        server.stop();
    }

    @Test
    public void nicknameEditReachesTheServerAndTheTabShowsIt() throws Exception {
        ActivityController<Main53kf> controller = startMainOnTheSettingsTab();
        ListView info = (ListView) controller.get().findViewById(R.id.set_info);
        assertEquals("客服小李", rowValue(info, 0));
        info.performItemClick(info.getChildAt(0), 0, 0);
        Intent edit = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("客服小李", edit.getStringExtra("save_listmyinformation"));
        controller.pause().stop();

        SetMyNickname nickname = Robolectric.buildActivity(SetMyNickname.class, edit).setup().get();
        ((TextView) nickname.findViewById(R.id.item_buttonwithtalkhistory_tv)).setText(" 小李 ");
        nickname.findViewById(R.id.fragmenttitile_saveflag_btn).performClick();
        waitFor(nickname::isFinishing);
        assertEquals("小李", agent("10001", "nickname"));

        controller.restart().resume();
        assertEquals("小李", rowValue(info, 0));
    }

    @Test
    public void headImageUploadChangesTheProfileImageUrl() throws Exception {
        Main53kf main = startMainOnTheSettingsTab().get();
        main.findViewById(R.id.take_photo).performClick();
        // From the album (the camera's file Uri is beyond Robolectric's Instrumentation).
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bychuanshao_btn02).performClick();
        ShadowActivity.IntentForResult album = shadowOf(main).getNextStartedActivityForResult();
        File photo = new File(Filestool.getSDPath(), "picked.png");
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(photo);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(main).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        ShadowActivity.IntentForResult clip = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(photo.getPath(), clip.intent.getStringExtra("path"));
        ClipActivity clipActivity = Robolectric.buildActivity(ClipActivity.class, clip.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        clipActivity.findViewById(R.id.clip_ok).performClick();
        Intent clipped = shadowOf(clipActivity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(clipActivity).getResultCode());
        File clippedFile = new File(clipped.getStringExtra("path"));
        shadowOf(main).receiveResult(clip.intent, Activity.RESULT_OK, clipped);

        waitFor(() -> user().getHeadimg() != null && user().getHeadimg().startsWith(Constants.Url_httpImage + "/kf/image/"));
        String url = user().getHeadimg();
        assertEquals(url, agent("10001", "headimg"));
        assertEquals(clippedFile.length(), read(url).length);
    }

    @Test
    public void passwordChangeNeedsTheRightOldPassword() throws Exception {
        ModifypwActivity change = changePassword("kefu1abc", "new2pass");
        waitFor(change::isFinishing);
        assertEquals("密码修改成功!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(change).getResultCode());

        // The old password no longer is the right one.
        ShadowToast.reset();
        ModifypwActivity again = changePassword("kefu1abc", "new3pass");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("密码修改失败，请重新设置!", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
    }

    @Test
    public void fontSizeChoiceChangesTheChatTextSize() throws Exception {
        SetfontActivity font = Robolectric.buildActivity(SetfontActivity.class).setup().get();
        SeekBar seekBar = (SeekBar) font.findViewById(R.id.seekBar1);
        seekBar.setProgress(60);
        font.onStopTrackingTouch(seekBar);

        ChatMsgEntity message = new ChatMsgEntity();
        message.setSid("guest1");
        message.setDid("10001");
        message.setType("1");
        message.setMsg("你好");
        message.setTime(System.currentTimeMillis());
        SqlDbMessage.getInstance(app).insert(message);
        ChatFriend chat = Robolectric.buildActivity(ChatFriend.class,
                new Intent().putExtra("userid", "guest1").putExtra("nickname", "guest1")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = (TextView) chat.findViewById(R.id.item_chatmsg_textv);
        assertEquals(18f, text.getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01f);
    }

    @Test
    public void notificationSwitchIsSavedAndReadByTcpReceiver() throws Exception {
        CommonSetting common = Robolectric.buildActivity(CommonSetting.class).setup().get();
        ListView rows = (ListView) common.findViewById(R.id.common_set_list);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Intent talk = shadowOf(common).getNextStartedActivity();
        assertEquals("talk", talk.getStringExtra("type"));
        VoiceSetting voice = Robolectric.buildActivity(VoiceSetting.class, talk).setup().get();
        // Row 1 of the list: notion_talk_create, on blocks the notice of a new chat.
        ListView talkSwitches = (ListView) voice.findViewById(R.id.set_openbar_new);
        View newChatSwitch = talkSwitches.getChildAt(1).findViewById(R.id.item_list_slipbutton_btn);
        newChatSwitch.performClick();
        assertTrue(config.getBool("notion_talk_create"));
        assertEquals(0, postedNotices(new Intent("53kf.action.SQST").putExtra("isSystemNotiFy", true)));
        newChatSwitch.performClick();
        assertEquals(1, postedNotices(new Intent("53kf.action.SQST").putExtra("isSystemNotiFy", true)));

        // The chosen sound is where the notification plays it from.
        voice.findViewById(R.id.layout_voice).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.seting_talkvoice_btDingdong).performClick();
        assertEquals("dingdong.wav", config.getString("notification_sound_name"));
        assertTrue(new File(Filestool.getSDPath(), Constants.sPath_notify_voice + "dingdong.wav").isFile());
    }

    @Test
    public void logoutReturnsToLogin() throws Exception {
        Main53kf main = startMainOnTheSettingsTab().get();
        main.findViewById(R.id.set_exit_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn02).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(config.getBool("is_exit_app"));
    }

    @Test
    public void areaPickerReturnsProvinceAndCity() throws Exception {
        SetMyArea area = Robolectric.buildActivity(SetMyArea.class).setup().get();
        ListView provinces = (ListView) area.findViewById(R.id.set_myarea_list);
        int guangdong = indexOf(provinces, "广东");
        provinces.performItemClick(null, guangdong, guangdong);
        ShadowActivity.IntentForResult cities = shadowOf(area).getNextStartedActivityForResult();
        SetMyAreaCity city = Robolectric.buildActivity(SetMyAreaCity.class, cities.intent).setup().get();
        ListView cityList = (ListView) city.findViewById(R.id.set_myareacity_list);
        int shenzhen = indexOf(cityList, "深圳");
        cityList.performItemClick(null, shenzhen, shenzhen);
        shadowOf(area).receiveResult(cities.intent, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());

        // Without a CRM popup the pick goes back to the page that asked.
        assertTrue(area.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(area).getResultCode());
        assertEquals("广东#深圳", shadowOf(area).getResultIntent().getStringExtra("save_listmyinformation"));
    }

    @Test
    public void tokenSwitchSendsNoBindPhoneRequestAndRowTwoOpensTheQuestions() throws Exception {
        SecuritySetActivity security = Robolectric.buildActivity(SecuritySetActivity.class).setup().get();
        ListView token = (ListView) security.findViewById(R.id.set_openbar);
        token.getChildAt(0).findViewById(R.id.item_list_slipbutton_btn).performClick();
        waitFor(() -> config.getBool("operate_token"));
        assertEquals(View.VISIBLE, security.findViewById(R.id.phone_token_layout).getVisibility());
        assertEquals("", agent("10001", "boundDevice"));

        ListView rows = (ListView) security.findViewById(R.id.security_list);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertEquals(Question_set_activity.class.getName(),
                shadowOf(security).getNextStartedActivity().getComponent().getClassName());
    }

    /** Main53kf with its main channel logged in, showing the 我 tab. */
    private ActivityController<Main53kf> startMainOnTheSettingsTab() throws Exception {
        ActivityController<Main53kf> controller = Robolectric.buildActivity(Main53kf.class).setup();
        mainChannel = Robolectric.buildService(Tcp53ConnectService.class).create().startCommand(0, 1);
        // The LGN reply stores the agent.
        waitFor(() -> user() != null);
        controller.get().findViewById(R.id.main53kf_tab_set).performClick();
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private ModifypwActivity changePassword(String old, String password) {
        ModifypwActivity change = Robolectric.buildActivity(ModifypwActivity.class).setup().get();
        ((TextView) change.findViewById(R.id.set_mpw_old_edt)).setText(old);
        ((TextView) change.findViewById(R.id.set_mpw_new1_edt)).setText(password);
        ((TextView) change.findViewById(R.id.set_mpw_new2_edt)).setText(password);
        change.findViewById(R.id.reset_pwd).performClick();
        return change;
    }

    /** How many notifications TcpReceiver posts for this broadcast. */
    private int postedNotices(Intent broadcast) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        app.sendOrderedBroadcast(broadcast.putExtra("msg", "你好").putExtra("nickname", "访客"), null);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(manager).size();
    }

    private User user() {
        List<User> users = SqlDbMethod.getInstance(app).SelectSQL("select * from User where userid=?",
                new String[]{"10001"}, new User());
        return users == null ? null : users.get(users.size() - 1);
    }

    /** A field of the stand-in's agent. */
    private Object agent(String id6d, String field) throws Exception {
        Field agents = StandInServer.class.getDeclaredField("agents");
        agents.setAccessible(true);
        Object agent = ((Map<?, ?>) agents.get(server)).get(id6d);
        Field value = agent.getClass().getDeclaredField(field);
        value.setAccessible(true);
        return value.get(agent);
    }

    private static String rowValue(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.item_list_tv)).getText().toString();
    }

    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.item_list_set_before_tv)).getText().toString())) return i;
        }
        fail(name + " not listed");
        return -1;
    }

    private static byte[] read(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) bytes.write(buf, 0, n);
        in.close();
        return bytes.toByteArray();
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

    @Test
    public void aboutShowsTheVersionAndItsIntroComesBackToIt() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("版本 2.4.7", ((TextView) about.findViewById(R.id.about_version_tv)).getText().toString());
        about.findViewById(R.id.about_intro_tv).performClick();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        guide.findViewById(R.id.skip).performClick();
        assertEquals(AboutUsActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }
}
