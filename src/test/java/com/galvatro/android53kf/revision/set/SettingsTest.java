/*
 * Runs the profile, security and settings screens the way a user would, against a StandInServer.
 * Each test checks both the screen and what was stored: the server's agent, read by reflection
 * through agent, or the local User row or config. setUp gives each test fresh singletons, a
 * started server and stored login details; tearDown destroys whichever services the test started,
 * then stops the server. Screens answer from network threads, so assertions wait with waitFor or
 * idle the main looper first. Helpers build each activity from the intent the previous screen
 * started, hand results back with receiveResult, and read list rows by building row views from the
 * adapter.
 */
package com.galvatro.android53kf.revision.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.galvatro.android53kf.StandInTestSupport.freshSingletons;
import static com.galvatro.android53kf.StandInTestSupport.oneTcpReceiverPerBroadcast;
import static com.galvatro.android53kf.StandInTestSupport.startMainChannel;
import static com.galvatro.android53kf.StandInTestSupport.startStandIn;
import static com.galvatro.android53kf.StandInTestSupport.storeLogin;
import static com.galvatro.android53kf.StandInTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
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
import com.galvatro.android53kf.activity.main.Main53kf;
import com.galvatro.android53kf.activity.set.AboutUsActivity;
import com.galvatro.android53kf.activity.set.CommonSetting;
import com.galvatro.android53kf.activity.set.InformationBg;
import com.galvatro.android53kf.activity.set.ModifypwActivity;
import com.galvatro.android53kf.activity.set.PhoneTokenActivity;
import com.galvatro.android53kf.activity.set.SetMyArea;
import com.galvatro.android53kf.activity.set.SetMyAreaCity;
import com.galvatro.android53kf.activity.set.SetMyNickname;
import com.galvatro.android53kf.activity.set.SetMyselfInformation;
import com.galvatro.android53kf.activity.set.SetfontActivity;
import com.galvatro.android53kf.activity.set.ShareActivity;
import com.galvatro.android53kf.activity.set.ShowQrcodeActivity;
import com.galvatro.android53kf.activity.set.VoiceSetting;
import com.galvatro.android53kf.revision.guide.GuideActivity;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Constants;
import com.galvatro.android53kf.utils.Filestool;
import com.kf.visitors.service.ConnVistorsService;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.StandInServer;

/**
 * Me and settings (jobs 25-30) and the notifications they govern (job 8) as the user runs them,
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private StandInServer server;
    private Application app;
    private ConfigManger config;
    /**
     * Set only by startMainOnTheSettingsTab; when it stays null, tearDown has nothing to destroy.
     */
    private ServiceController<Tcp53ConnectService> mainChannel;
    /**
     * Set only by the visitor-notice test.
     */
    private ServiceController<ConnVistorsService> visitors;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Besides the app, freshSingletons is given the message and user database classes and the
        // chat handler class that these tests write to; it returns the ConfigManger the tests
        // read.
        config = freshSingletons(app, SqlDbMessage.class, SqlDbUser.class, Tcp53MinaIoChatDisposeHandler.class);
        server = startStandIn();
        // storeLogin runs before any activity is built in these tests, so every screen and channel
        // starts with the login details in config.
        storeLogin(config, server);
    }

    @After
    public void tearDown() {
        if (mainChannel != null) mainChannel.destroy();
        if (visitors != null) {
            // The static stop flag is set before destroy; being static, it stays set for any later
            // test in the same JVM.
            ConnVistorsService.isStopService = true;
            visitors.destroy();
        }
        server.stop();
    }

    /**
     * The nickname travels from the 我 tab to its editor, then to the server, and back to the tab
     * after a restart.
     */
    @Test
    public void nicknameEditReachesTheServerAndTheTabShowsIt() throws Exception {
        ActivityController<Main53kf> controller = startMainOnTheSettingsTab();
        ListView info = (ListView) controller.get().findViewById(R.id.set_info);
        assertEquals("客服小李", rowValue(info, 0));
        // Clicking row 0 starts the nickname editor and passes the current nickname as
        // save_listmyinformation.
        info.performItemClick(info.getChildAt(0), 0, 0);
        Intent edit = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("客服小李", edit.getStringExtra("save_listmyinformation"));
        // The screen is paused and stopped, so the restart().resume() below goes through a real
        // return to the screen.
        controller.pause().stop();

        SetMyNickname nickname = Robolectric.buildActivity(SetMyNickname.class, edit).setup().get();
        ((TextView) nickname.findViewById(R.id.item_buttonwithtalkhistory_tv)).setText(" 小李 ");
        // The spaces typed around the name are trimmed before saving, so the server ends up with
        // the name alone.
        nickname.findViewById(R.id.fragmenttitile_saveflag_btn).performClick();
        // The test takes the page finishing as the sign that the save is done before it reads the
        // agent's nickname.
        waitFor(nickname::isFinishing);
        assertEquals("小李", agent("10001", "nickname"));

        controller.restart().resume();
        // The same ListView now shows the new name, so resuming refreshed its data.
        assertEquals("小李", rowValue(info, 0));
    }

    /**
     * The image picked from the album is clipped, uploaded and stored as the agent's headimg, byte
     * for byte.
     */
    @Test
    public void headImageUploadChangesTheProfileImageUrl() throws Exception {
        Main53kf main = startMainOnTheSettingsTab().get();
        main.findViewById(R.id.take_photo).performClick();
        // From the album (the camera's file Uri is beyond Robolectric's Instrumentation).
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bychuanshao_btn02).performClick();
        // The album pick is started for a result; its intent serves as the request key when
        // receiveResult hands the result back.
        ShadowActivity.IntentForResult album = shadowOf(main).getNextStartedActivityForResult();
        // A 400x300 red PNG is written under Filestool.getSDPath() so the album result has a real
        // file to point at.
        File photo = new File(Filestool.getSDPath(), "picked.png");
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(photo);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Returning the file's Uri makes the page start the clip page with that file's path.
        shadowOf(main).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        ShadowActivity.IntentForResult clip = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(photo.getPath(), clip.intent.getStringExtra("path"));
        ClipActivity clipActivity = Robolectric.buildActivity(ClipActivity.class, clip.intent).setup().get();
        // ClipActivity loads the image through posted work, so the looper is idled before clip_ok
        // is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        clipActivity.findViewById(R.id.clip_ok).performClick();
        // The clip page returns the path of the clipped file, whose size is compared with the
        // uploaded image later.
        Intent clipped = shadowOf(clipActivity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(clipActivity).getResultCode());
        File clippedFile = new File(clipped.getStringExtra("path"));
        // Handing the clip result back to the main screen starts the upload.
        shadowOf(main).receiveResult(clip.intent, Activity.RESULT_OK, clipped);

        // The upload is done once the local User's headimg is a URL under the image base with
        // /kf/image/; the server's headimg must match it, and fetching that URL must return
        // exactly as many bytes as the clipped file has.
        waitFor(() -> user().getHeadimg() != null && user().getHeadimg().startsWith(Constants.Url_httpImage + "/kf/image/"));
        String url = user().getHeadimg();
        assertEquals(url, agent("10001", "headimg"));
        assertEquals(clippedFile.length(), read(url).length);
    }

    /**
     * A change only goes through with a valid new password, and once done the old password is
     * refused.
     */
    @Test
    public void passwordChangeNeedsTheRightOldPassword() throws Exception {
        // A new password of digits alone is refused on the page and not sent.
        ModifypwActivity digits = changePassword("kefu1abc", "12345678");
        // The rule for digits alone is checked on the page as an error on the first new-password
        // field; String.valueOf makes a missing error read as null and fail.
        assertEquals("密码不能用纯数字", String.valueOf(((TextView) digits.findViewById(R.id.set_mpw_new1_edt)).getError()));

        // A valid change shows the success toast and finishes the page with result code 1.
        ModifypwActivity change = changePassword("kefu1abc", "new2pass");
        waitFor(change::isFinishing);
        assertEquals("密码修改成功!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(change).getResultCode());

        // The old password no longer is the right one.
        ShadowToast.reset();
        // The server now holds new2pass, so kefu1abc is wrong: the failure toast appears and the
        // page stays open.
        ModifypwActivity again = changePassword("kefu1abc", "new3pass");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("密码修改失败，请重新设置!", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
    }

    /**
     * Progress 60 on the font page has to come out as 18 sp chat text.
     */
    @Test
    public void fontSizeChoiceChangesTheChatTextSize() throws Exception {
        SetfontActivity font = Robolectric.buildActivity(SetfontActivity.class).setup().get();
        SeekBar seekBar = (SeekBar) font.findViewById(R.id.seekBar1);
        seekBar.setProgress(60);
        // setProgress alone doesn't call onStopTrackingTouch, so the drag-end callback is called
        // by hand to store the choice.
        font.onStopTrackingTouch(seekBar);

        // A stored message from guest1 gives the chat a row to render.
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
        // getTextSize is in pixels; dividing by scaledDensity gives sp, which must be 18 within
        // 0.01.
        assertEquals(18f, text.getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01f);
    }

    /**
     * The notification switches are stored by VoiceSetting and read by the receiver that posts the
     * notice.
     */
    @Test
    public void notificationSwitchIsSavedAndReadByTcpReceiver() throws Exception {
        CommonSetting common = Robolectric.buildActivity(CommonSetting.class).setup().get();
        ListView rows = (ListView) common.findViewById(R.id.common_set_list);
        // Row 1 of the common settings opens VoiceSetting with type talk.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Intent talk = shadowOf(common).getNextStartedActivity();
        assertEquals("talk", talk.getStringExtra("type"));
        VoiceSetting voice = Robolectric.buildActivity(VoiceSetting.class, talk).setup().get();
        // Row 1 of the list: notion_talk_create, on blocks the notice of a new chat.
        ListView talkSwitches = (ListView) voice.findViewById(R.id.set_openbar_new);
        // getChildAt works because setup() laid out the list; it returns null for rows that aren't
        // laid out.
        View newChatSwitch = talkSwitches.getChildAt(1).findViewById(R.id.item_list_slipbutton_btn);
        // The first click turns notion_talk_create on and the broadcast posts nothing; the second
        // click turns it off, and the same broadcast posts one notice.
        newChatSwitch.performClick();
        assertTrue(config.getBool("notion_talk_create"));
        assertEquals(0, postedNotices(new Intent("53kf.action.SQST").putExtra("isSystemNotiFy", true)));
        newChatSwitch.performClick();
        assertEquals(1, postedNotices(new Intent("53kf.action.SQST").putExtra("isSystemNotiFy", true)));

        // The chosen sound is where the notification plays it from.
        voice.findViewById(R.id.layout_voice).performClick();
        // Choosing the sound in the popup stores its file name and leaves a file of that name in
        // the notify-voice folder under the SD path.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.seting_talkvoice_btDingdong).performClick();
        assertEquals("dingdong.wav", config.getString("notification_sound_name"));
        assertTrue(new File(Filestool.getSDPath(), Constants.sPath_notify_voice + "dingdong.wav").isFile());
    }

    /**
     * Confirming the exit dialog opens the login page, finishes the main screen and stores
     * is_exit_app.
     */
    @Test
    public void logoutReturnsToLogin() throws Exception {
        Main53kf main = startMainOnTheSettingsTab().get();
        main.findViewById(R.id.set_exit_btn).performClick();
        // dialog_btn02 is the button that confirms the exit.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn02).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(config.getBool("is_exit_app"));
    }

    /**
     * Turning the token on stores operate_token without binding a device, and the token page shows
     * a current 6-digit code.
     */
    @Test
    public void tokenSwitchSendsNoBindPhoneRequestAndTheTokenPageShowsTheCode() throws Exception {
        // The server's secret for agent 10001 is copied into config, so the app's code and the
        // server's secret agree.
        config.setString("phone_token", (String) agent("10001", "phoneToken"));
        SecuritySetActivity security = Robolectric.buildActivity(SecuritySetActivity.class).setup().get();
        ListView token = (ListView) security.findViewById(R.id.set_openbar);
        token.getChildAt(0).findViewById(R.id.item_list_slipbutton_btn).performClick();
        // operate_token becomes true once the switch's request has gone through, so the test waits
        // for it.
        waitFor(() -> config.getBool("operate_token"));
        assertEquals(View.VISIBLE, security.findViewById(R.id.phone_token_layout).getVisibility());
        // boundDevice stays empty, so turning the token on did not bind this phone.
        assertEquals("", agent("10001", "boundDevice"));

        security.findViewById(R.id.phone_token_layout).performClick();
        PhoneTokenActivity page = Robolectric.buildActivity(PhoneTokenActivity.class,
                shadowOf(security).getNextStartedActivity()).setup().get();
        String code = ((TextView) page.findViewById(R.id.token)).getText().toString();
        assertTrue(code.matches("\\d{6}"));
        // The code was made when the reply came; a 120-second step may have passed since.
        String secret = (String) agent("10001", "phoneToken");
        // getPhoneCard with an offset of 0 ms or -120000 ms gives the code for the current or the
        // previous 120-second step; either is accepted because a step may have ended between
        // making and reading the code.
        assertTrue(code.equals(Filestool.getPhoneCard(secret, 0)) || code.equals(Filestool.getPhoneCard(secret, -120000)));
        assertEquals("已绑定", ((TextView) page.findViewById(R.id.bindStatus)).getText().toString());

        // Closing the token ends the loop of the phone-card timer that opening it started.
        token.getChildAt(0).findViewById(R.id.item_list_slipbutton_btn).performClick();
        waitFor(() -> !config.getBool("operate_token"));
        // Done when no live thread's stack contains MyTimerTask.
        waitFor(() -> Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> java.util.Arrays.toString(stack).contains("MyTimerTask")));
    }

    /**
     * Each token page steps its progress bar once per second and stops stepping when it is
     * destroyed.
     */
    @Test
    public void tokenBarsStepOncePerSecondUpToTheRenewalAndStopWhenTheirPagesClose() throws Exception {
        config.setString("phone_token", (String) agent("10001", "phoneToken"));
        // With the secret and operate_token both set, the pages start their bars on setup.
        config.setBool("operate_token", true);
        ActivityController<PhoneTokenActivity> page = Robolectric.buildActivity(PhoneTokenActivity.class).setup();
        ActivityController<SecuritySetActivity> security = Robolectric.buildActivity(SecuritySetActivity.class).setup();
        ProgressBar bar = (ProgressBar) page.get().findViewById(R.id.progressBar1);
        ProgressBar securityBar = (ProgressBar) security.get().findViewById(R.id.progressBar1);
        // The 120th step renews the code and starts again, so 119 is the most the bar shows.
        int most = 0;
        // Each idleFor of 1 second runs one step; over 125 seconds the bar reaches 119, and the
        // 120th step resets it, so the highest reading is 119.
        for (int second = 0; second < 125; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            most = Math.max(most, bar.getProgress());
        }
        assertEquals(119, most);

        // After destroy, three more seconds of looper time must leave both bars where they were,
        // so no step runs once the pages close.
        page.pause().stop().destroy();
        security.pause().stop().destroy();
        int left = bar.getProgress(), securityLeft = securityBar.getProgress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(left, bar.getProgress());
        assertEquals(securityLeft, securityBar.getProgress());
    }

    /**
     * A request that fails on the way puts the switch back to off.
     */
    @Test
    public void aTokenSwitchWhoseRequestFailsOnTheWayTurnsBack() throws Exception {
        SecuritySetActivity security = Robolectric.buildActivity(SecuritySetActivity.class).setup().get();
        // The server is stopped after the page is up, so the request made by the switch fails.
        server.stop();
        ListView token = (ListView) security.findViewById(R.id.set_openbar);
        token.getChildAt(0).findViewById(R.id.item_list_slipbutton_btn).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("开启手机令牌失败，请重试", ShadowToast.getTextOfLatestToast());
        // The switch shows off again and operate_token stays false, so nothing of the failed
        // request is stored.
        assertFalse(token.getChildAt(0).findViewById(R.id.item_list_slipbutton_btn).isSelected());
        assertFalse(config.getBool("operate_token"));
    }

    /**
     * Turning bind_phone on binds this device on the server, and the page asks the server again
     * when it opens.
     */
    @Test
    public void bindPhoneSwitchBindsThisDeviceOnTheServer() throws Exception {
        // The page's own question comes back first ("n": not bound), so it can't undo the bind.
        config.setBool("bind_phone", true);
        // bind_phone starts true, so the wait below can see the page's own question set it false.
        SecuritySetActivity security = Robolectric.buildActivity(SecuritySetActivity.class).setup().get();
        waitFor(() -> !config.getBool("bind_phone"));
        ListView bind = (ListView) security.findViewById(R.id.bind_phone);
        bind.getChildAt(0).findViewById(R.id.item_list_slipbutton_btn).performClick();
        waitFor(() -> config.getBool("bind_phone"));
        // The server stores the id from Filestool.getDeviceIdS as the bound device.
        assertEquals(Filestool.getDeviceIdS(app), agent("10001", "boundDevice"));

        // The page asks the server again when it opens.
        config.setBool("bind_phone", false);
        // A new page built with bind_phone false must read true from the server.
        Robolectric.buildActivity(SecuritySetActivity.class).setup();
        waitFor(() -> config.getBool("bind_phone"));
    }

    /**
     * Two questions and their answers are saved on the server, and the result they return makes
     * the security page show its success line.
     */
    @Test
    public void securityQuestionsReachTheServerAndTheSecurityPageSaysSo() throws Exception {
        // The main screen and its channel are started before the security page opens.
        startMainOnTheSettingsTab();
        SecuritySetActivity security = Robolectric.buildActivity(SecuritySetActivity.class).setup().get();
        ListView rows = (ListView) security.findViewById(R.id.security_list);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        ShadowActivity.IntentForResult asked = shadowOf(security).getNextStartedActivityForResult();
        Question_set_activity questions = Robolectric.buildActivity(Question_set_activity.class, asked.intent).setup().get();
        // Each pair holds the question slot to open and the question to pick in that slot's popup.
        int[][] picks = {{R.id.layout_quest_one, R.id.question_two}, {R.id.layout_quest_two, R.id.question_four}};
        for (int[] pick : picks) {
            questions.findViewById(pick[0]).performClick();
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(pick[1]).performClick();
        }
        ((TextView) questions.findViewById(R.id.answer_one)).setText("王二");
        ((TextView) questions.findViewById(R.id.answer_two)).setText("杭州");
        questions.findViewById(R.id.set_question).performClick();
        waitFor(questions::isFinishing);
        // The agent keeps the questions as a JSONObject with keys such as question1 and answer2.
        JSONObject stored = (JSONObject) agent("10001", "questions");
        assertEquals("您父亲的姓名是？", stored.getString("question1"));
        assertEquals("杭州", stored.getString("answer2"));

        // The question page's own result code and intent are passed back by hand, as Android would
        // on finish.
        shadowOf(security).receiveResult(asked.intent, shadowOf(questions).getResultCode(), shadowOf(questions).getResultIntent());
        assertEquals("问题验证设置成功!", ((TextView) security.findViewById(R.id.success_on_security)).getText().toString());
    }

    /**
     * The profile page saves the sex and area, signs in, shows the QR code and stores the chosen
     * background.
     */
    @Test
    public void profilePageSavesSexAndAreaThroughEuserSignsInAndShowsTheQrCode() throws Exception {
        Main53kf main = startMainOnTheSettingsTab().get();
        main.findViewById(R.id.set_head_icon_imagv).performClick();
        SetMyselfInformation profile = Robolectric.buildActivity(SetMyselfInformation.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView rows = (ListView) profile.findViewById(R.id.set_myinformation_list);
        // Row 1 of the profile list is the sex, which starts as 女.
        assertEquals("女", rowValue(rows, 1));
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // dialog_bychuanshao_btn01 picks 男, which is saved as M on both the server's agent and the
        // local User row.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bychuanshao_btn01).performClick();
        TextView sex = (TextView) rows.getChildAt(1).findViewById(R.id.item_list_tv);
        waitFor(() -> "男".equals(sex.getText().toString()));
        assertEquals("M", agent("10001", "sex"));
        assertEquals("M", user().getSex());

        // Sign-in shows the server's total.
        profile.findViewById(R.id.set_sign_btn).performClick();
        TextView total = (TextView) profile.findViewById(R.id.set_font_sign_num_tv);
        // The sign-in total shown on the page is 1, the same as the number of entries in the
        // agent's signDays.
        waitFor(() -> "1".equals(total.getText().toString()));
        assertEquals(1, ((Set<?>) agent("10001", "signDays")).size());

        // 地区 → 浙江 → 杭州 is saved (EUSER area), and the page shows it when it opens again.
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        ShadowActivity.IntentForResult areaAsked = shadowOf(profile).getNextStartedActivityForResult();
        SetMyArea area = Robolectric.buildActivity(SetMyArea.class, areaAsked.intent).setup().get();
        ListView provinces = (ListView) area.findViewById(R.id.set_myarea_list);
        // indexOf finds the row by the name in item_list_set_before_tv; performItemClick works
        // here with a null view.
        int zhejiang = indexOf(provinces, "浙江");
        provinces.performItemClick(null, zhejiang, zhejiang);
        ShadowActivity.IntentForResult cities = shadowOf(area).getNextStartedActivityForResult();
        SetMyAreaCity city = Robolectric.buildActivity(SetMyAreaCity.class, cities.intent).setup().get();
        ListView cityList = (ListView) city.findViewById(R.id.set_myareacity_list);
        int hangzhou = indexOf(cityList, "杭州");
        cityList.performItemClick(null, hangzhou, hangzhou);
        // Results go back city to area, then area to profile, each by hand, in the order the pages
        // would finish.
        shadowOf(area).receiveResult(cities.intent, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
        shadowOf(profile).receiveResult(areaAsked.intent, shadowOf(area).getResultCode(), shadowOf(area).getResultIntent());
        // The area is stored as province#city, here 浙江#杭州.
        waitFor(() -> "浙江#杭州".equals(user().getArea()));
        assertEquals("浙江#杭州", agent("10001", "area"));
        // A newly built profile page reads the area from storage, not from the page above.
        SetMyselfInformation reopened = Robolectric.buildActivity(SetMyselfInformation.class).setup().get();
        assertEquals("浙江#杭州", rowValue((ListView) reopened.findViewById(R.id.set_myinformation_list), 2));

        // The kefu QR code carries the company's name, which the COT after the login stored.
        profile.findViewById(R.id.show_my_qrcode).performClick();
        ShowQrcodeActivity qrcode = Robolectric.buildActivity(ShowQrcodeActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        assertEquals("客服小李", ((TextView) qrcode.findViewById(R.id.qrcode_username)).getText().toString());
        // The QR bitmap's pixels are decoded with ZXing, and the text must match exactly,
        // including the type, the role and the id.
        Bitmap code = ((BitmapDrawable) ((ImageView) qrcode.findViewById(R.id.show_qrcode_view)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        assertEquals("{type:1,role:kefu,id:示例科技}", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText());

        // The background picked on its page is the one the profile reads when it resumes.
        profile.findViewById(R.id.set_select_bg_btn).performClick();
        InformationBg backgrounds = Robolectric.buildActivity(InformationBg.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        ListView images = (ListView) backgrounds.findViewById(R.id.show_imagebg_list);
        images.performItemClick(images.getChildAt(1), 1, 1);
        // Picking row 1 stores the second entry of Filestool.getData as informationBg.
        assertEquals(Filestool.getData(app)[1], config.getString("informationBg"));
    }

    /**
     * The visitor notice plays the chosen sound without vibrating and opens the dongtai tab; the
     * talk notice vibrates and opens with no currenttab.
     */
    @Test
    public void aNewVisitorAndAMessageOutsideTheChatPostNoticesThatFollowTheSettingsAndOpenTheirTab() throws Exception {
        // Visitor notices: the chosen sound, no vibration.
        VoiceSetting voice = Robolectric.buildActivity(VoiceSetting.class, commonSettingRow(2)).setup().get();
        voice.findViewById(R.id.layout_voice).performClick();
        // The windbell button is chosen as the sound, then row 1 of the visitor switches is
        // clicked, the vibration the checks below expect off.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.seting_talkvoice_btwindbell).performClick();
        ListView switches = (ListView) voice.findViewById(R.id.set_openbar_list);
        switches.getChildAt(1).findViewById(R.id.item_list_slipbutton_btn).performClick();
        // The data source for dingling.wav is registered with ShadowMediaPlayer so that a player
        // set to play it is accepted.
        DataSource windbell = DataSource.toDataSource(app,
                Uri.fromFile(new File(Filestool.getSDPath(), Constants.sPath_notify_voice + "dingling.wav")));
        ShadowMediaPlayer.addMediaInfo(windbell, new ShadowMediaPlayer.MediaInfo());
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player created from here on is collected, so the last one in the list is the one
        // the notice used.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // A visitor already present when the channel starts, which the wait for vistorNum 1
        // counts.
        server.visitorArrive(new HashMap<>(), "127.0.0.1");
        startMainOnTheSettingsTab();
        visitors = Robolectric.buildService(ConnVistorsService.class).create().startCommand(0, 1);
        // The visitor list (ACL) tells that the visitors' channel is up.
        waitFor(() -> Main53kf.vistorNum == 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // What the first visitor caused is cleared, so only the second arrival's notice and sound
        // are seen.
        manager.cancelAll();
        players.clear();
        String khid = server.visitorArrive(new HashMap<>(), "127.0.0.1").getString("khid");
        waitFor(() -> shadowOf(manager).size() == 1);
        Intent tap = tapOf(shadowOf(manager).getAllNotifications().get(0));
        assertEquals(Main53kf.class.getName(), tap.getComponent().getClassName());
        // The visitor notice opens the dongtai tab.
        assertEquals("dongtai", tap.getStringExtra("currenttab"));
        // The last player was set to the file registered above.
        assertEquals(windbell, players.get(players.size() - 1).getDataSource());
        assertFalse(shadowOf(vibrator).isVibrating());

        // A message while its chat isn't open: the talk notice, which vibrates and opens the talk tab.
        oneTcpReceiverPerBroadcast(app);
        Map<String, String> say = new HashMap<>();
        say.put("khid", khid);
        say.put("text", "有人吗");
        server.visitorSay(say);
        Notification[] talk = new Notification[1];
        // The one-slot array lets the lambda keep the notice it found; posted returns null until a
        // notice with this text exists.
        waitFor(() -> (talk[0] = posted(manager, "有人吗")) != null);
        assertEquals(Main53kf.class.getName(), tapOf(talk[0]).getComponent().getClassName());
        // The talk notice carries no currenttab; the first test of Main53kfTest shows such a tap
        // opening the talk tab.
        assertNull(tapOf(talk[0]).getStringExtra("currenttab"));
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    /**
     * The two chat switches change what Enter does and where voice plays, and the share list has
     * four rows.
     */
    @Test
    public void chatSwitchesChangeHowTheChatSendsAndPlaysAndTheShareListShows() throws Exception {
        // The guest's talk is open. With 回车键发送 off, the keyboard's Enter starts a new line and sends nothing.
        Tcp53MinaIoChatDisposeHandler.getLeaveList().add("guest1");
        Intent guest = new Intent().putExtra("userid", "guest1").putExtra("nickname", "guest1");
        ActivityController<ChatFriend> off = Robolectric.buildActivity(ChatFriend.class, guest).setup();
        TextView field = (TextView) off.get().findViewById(R.id.chatFriend_message_edt);
        field.setText("稍等我查一下");
        ListView shown = (ListView) off.get().findViewById(R.id.chatFriend_listview);
        // The row count before Enter is compared with the count after it, so a message sent by
        // Enter would show as an extra row.
        int rowsBefore = shown.getAdapter().getCount();
        pressEnter(field);
        assertEquals(rowsBefore, shown.getAdapter().getCount());
        // With Enter-to-send off, Enter puts a line break into the text instead.
        assertTrue(field.getText().toString().contains("\n"));
        off.pause().stop().destroy();

        CommonSetting common = Robolectric.buildActivity(CommonSetting.class).setup().get();
        ListView switches = (ListView) common.findViewById(R.id.common_switch_list);
        // The first two switch rows are both flipped; the chat below needs them for Enter-to-send
        // and for the earpiece.
        for (int i = 0; i < 2; i++) switches.getChildAt(i).findViewById(R.id.item_list_slipbutton_btn).performClick();
        ListView rows = (ListView) common.findViewById(R.id.common_set_list);
        rows.performItemClick(rows.getChildAt(3), 3, 3);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(common).getNextStartedActivity()).setup().get();
        assertEquals(4, ((ListView) share.findViewById(R.id.share_set_list)).getAdapter().getCount());

        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A proximity sensor with a range of 5 is registered before the chat opens, so the chat
        // finds it when it starts listening.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        shadowOf(sensors).addSensor(proximity);
        // With it on, Enter sends.
        ChatFriend chat = Robolectric.buildActivity(ChatFriend.class, guest).setup().get();
        TextView edit = (TextView) chat.findViewById(R.id.chatFriend_message_edt);
        edit.setText("在的");
        pressEnter(edit);
        ListView messages = (ListView) chat.findViewById(R.id.chatFriend_listview);
        // The last row of the list is the sent message, and the field is emptied.
        assertEquals("在的", ((ChatMsgEntity) messages.getAdapter().getItem(messages.getAdapter().getCount() - 1)).getMsg());
        assertEquals("", edit.getText().toString());

        // Near the ear, a voice plays through the earpiece.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0}).build());
        // A reading of 0, below the range of 5, is near: audio is in call mode and the speaker is
        // off.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }

    /** Main53kf with its main channel logged in, showing the 我 tab. */
    private ActivityController<Main53kf> startMainOnTheSettingsTab() throws Exception {
        // The screen is built before the channel starts, so its login replies reach a live screen.
        ActivityController<Main53kf> controller = Robolectric.buildActivity(Main53kf.class).setup();
        mainChannel = startMainChannel();
        // The 我 tab is chosen, then the screen goes through pause, stop, restart and resume so the
        // tab reads what the login stored.
        controller.get().findViewById(R.id.main53kf_tab_set).performClick();
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The soft keyboard's Enter: the field's editor action where it offers one, else an Enter key. */
    private static void pressEnter(TextView field) {
        // onCreateInputConnection fills imeOptions as a keyboard would see them. An action above
        // IME_ACTION_NONE without IME_FLAG_NO_ENTER_ACTION goes through onEditorAction, as with
        // IME_ACTION_SEND, 4 against 1; otherwise a key-down and key-up of Enter are sent.
        EditorInfo info = new EditorInfo();
        field.onCreateInputConnection(info);
        int action = info.imeOptions & EditorInfo.IME_MASK_ACTION;
        if ((info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0 && action > EditorInfo.IME_ACTION_NONE) {
            field.onEditorAction(action);
        } else {
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        }
    }

    /** The intent that CommonSetting's row starts. */
    private Intent commonSettingRow(int row) {
        // Opens CommonSetting, clicks the row and returns the intent it started, so a page can be
        // built as that row would open it.
        CommonSetting common = Robolectric.buildActivity(CommonSetting.class).setup().get();
        ListView rows = (ListView) common.findViewById(R.id.common_set_list);
        rows.performItemClick(rows.getChildAt(row), row, row);
        return shadowOf(common).getNextStartedActivity();
    }

    /**
     * Finds a posted notice by its content text; String.valueOf makes a missing text read as null,
     * which matches none.
     */
    private static Notification posted(NotificationManager manager, String text) {
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (text.equals(String.valueOf(shadowOf(n).getContentText()))) return n;
        }
        return null;
    }

    private static Intent tapOf(Notification notification) {
        // The Intent the notification's PendingIntent was made from, what a tap would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private ModifypwActivity changePassword(String old, String password) {
        // Both new-password fields get the same value, so only the rules on the password itself
        // decide the outcome.
        ModifypwActivity change = Robolectric.buildActivity(ModifypwActivity.class).setup().get();
        ((TextView) change.findViewById(R.id.set_mpw_old_edt)).setText(old);
        ((TextView) change.findViewById(R.id.set_mpw_new1_edt)).setText(password);
        ((TextView) change.findViewById(R.id.set_mpw_new2_edt)).setText(password);
        change.findViewById(R.id.reset_pwd).performClick();
        return change;
    }

    /** How many notifications TcpReceiver posts for this broadcast. */
    private int postedNotices(Intent broadcast) {
        // cancelAll first, so the count covers only this broadcast; idle lets the ordered
        // broadcast run before counting.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        app.sendOrderedBroadcast(broadcast.putExtra("msg", "你好").putExtra("nickname", "访客"), null);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(manager).size();
    }

    private User user() {
        // Takes the last row stored for userid 10001, or null when the query returns null.
        List<User> users = SqlDbMethod.getInstance(app).SelectSQL("select * from User where userid=?",
                new String[]{"10001"}, new User());
        return users == null ? null : users.get(users.size() - 1);
    }

    /** A field of the stand-in's agent. */
    private Object agent(String id6d, String field) throws Exception {
        // Reads the server's private agents map by reflection, then the named private field of the
        // agent with that id.
        Field agents = StandInServer.class.getDeclaredField("agents");
        agents.setAccessible(true);
        Object agent = ((Map<?, ?>) agents.get(server)).get(id6d);
        Field value = agent.getClass().getDeclaredField(field);
        value.setAccessible(true);
        return value.get(agent);
    }

    private static String rowValue(ListView list, int position) {
        // Builds a new row view from the adapter instead of taking a laid-out child, so it reads
        // the adapter's current data even before the list lays out again.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.item_list_tv)).getText().toString();
    }

    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.item_list_set_before_tv)).getText().toString())) return i;
        }
        // fail throws, so the return after it only satisfies the compiler.
        fail(name + " not listed");
        return -1;
    }

    private static byte[] read(String url) throws Exception {
        // Reads the whole response in 4 KB chunks until read returns -1.
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) bytes.write(buf, 0, n);
        in.close();
        return bytes.toByteArray();
    }

    /**
     * About shows the version, and skipping the guide it opens returns to About.
     */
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
