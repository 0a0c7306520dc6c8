/*
 * Runs one agent-to-visitor chat screen. It loads the conversation with the current visitor from
 * the local Message table and shows it through ChatMsgAdapter. New outgoing text, picture and
 * voice entries and incoming TCP messages are appended to the shared list mDataArrays. Input
 * panels (emoji pages, recent emoji, common phrases, more options) are switched by
 * setLayoutVisiable, and emoji taps travel as messages to chatHandler, which handleMessage turns
 * into inline image tags in the edit box. Voice notes are recorded while the send button is held,
 * with a Timer counting seconds and a second handler animating the mic level. onCreate runs
 * initData, initView, setListener and setAdapter in that order because each reads fields the
 * previous step fills; onStart then registers the TCP callback for this visitor and loads the
 * first page of history.
 */
package com.galvatro.android53kf.activity.chat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.Entities.ChatMsgEntity;
import com.galvatro.android53kf.SqlliteDB.Entities.User;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.Tcp53Response.Tcp53AQSTResponse;
import com.galvatro.android53kf.Tcp53Response.Tcp53RLMResponse;
import com.galvatro.android53kf.Tcp53Response.Tcp53SQSTResponse;
import com.galvatro.android53kf.Tcp53Service.MessageManager;
import com.galvatro.android53kf.Tcp53Service.Tcp53MinaIoChatDisposeHandler;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.activity.fragment.fragmentTitle;
import com.galvatro.android53kf.activity.main.Main53kf;
import com.galvatro.android53kf.adapter.ChatMsgAdapter;
import com.galvatro.android53kf.adapter.PhraseBookListAdapter;
import com.galvatro.android53kf.adapter.RecycleviewAdapter;
import com.galvatro.android53kf.http53client.Http53PostClient;
import com.galvatro.android53kf.log.MD5Util;
import com.galvatro.android53kf.revision.adapter.ViewPagerAdapter;
import com.galvatro.android53kf.revision.talk.CrmActivity;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Constants;
import com.galvatro.android53kf.utils.EmojiUtils;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.utils.TimerHelper;
import com.galvatro.android53kf.utils.showPopupWindowCrm;
import com.galvatro.android53kf.web.Web53client;
import com.galvatro.android53kf.widget.DialogBychuanshao;
import com.galvatro.android53kf.widget.DialogCrmGuide;
import com.galvatro.android53kf.widget.DialogCrmNo;
import com.galvatro.android53kf.widget.EdittextCanClear;
import com.galvatro.android53kf.widget.ListViewBychuanshao;
import com.galvatro.android53kf.widget.ListViewCanRefresh;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own chatHandler callback, as the TCP handler's presence listener, as the
 * MediaRecorder error listener and as the proximity SensorEventListener. The sensor listener is
 * registered in onResume and removed in onPause.
 */
@SuppressLint("NewApi")
public class ChatFriend extends MainFragmentActivity implements Handler.Callback, Tcp53MinaIoChatDisposeHandler.UserStatusListener, MediaRecorder.OnErrorListener, SensorEventListener {
    /**
     * The int constants below are the `what` codes dispatched by handleMessage on chatHandler,
     * request codes for activity results and permissions, or codes for mHandler. The String
     * constants are intent extra keys and map keys.
     */
    public static final int black = 110;
    public static final int change_vistor_name = 107;
    public static final int cosult_crm = 106;
    public static final int CRM_MSG = 101;
    public static final int CRM_NAME_CHANGE = 1030;
    public static final int EDIT_CRM_INFO = 1040;
    /**
     * First_Emoji and Second_Emoji carry a grid position from the two emoji pages in msg.obj.
     * recent_Emoji carries a position in the recent-emoji grid.
     */
    public static final int First_Emoji = 102;
    /**
     * When the Search extra equals "1", onStart loads the whole history and scrolls to the message
     * whose _id was passed under Search_Msg.
     */
    public static final String Search = "Search";
    public static final String Search_Msg = "Search_Msg";
    public static final int Second_Emoji = 103;
    public static final int REQUEST_CODE_ASK_CAMERA = 159;
    /**
     * Handler_Chat_upRes_pic carries a local image path in msg.obj; handleMessage hands it to
     * sendPicmessage.
     */
    public static final int Handler_Chat_upRes_voice = 2001;
    public static final int Handler_Chat_upRes_pic = 2002;
    /**
     * HANDLER_REC_TIME carries the remaining seconds in arg1 for the countdown dialog.
     * HANDLER_STOP_REC makes handleMessage call stopRecVoice.
     */
    public static final int HANDLER_REC_TIME = 2010;

    public static final int HANDLER_STOP_REC = 2011;
    public static final int HANDLER_IS_SOFT = 1001;
    public static final int score = 109;
    public static final int open_crm_now = 105;
    public static final int recent_Emoji = 104;
    /**
     * Several of these keys are also read as string literals in initData ("nickname", "userid",
     * "companyid"), so renaming a constant does not change what is read there.
     */
    public static final String intent_companyid = "companyid";
    public static final String intent_msg = "msg";
    public static final String intent_unread = "unread_num";
    public static final String intent_crm_info = "crm_info";
    public static final String INTENT_USERID = "userid";
    public static final String INTENT_NICKNAME = "nickname";
    public static final String PHASE_NAME = "phase_name";
    /**
     * Sent only to mHandler, whose UpdateMicMessageCallback maps arg1 (a 0–9 level) to a
     * microphone image.
     */
    private static final int HANDLER_RECORD = 1000;
    private static final String TAG = "ChatFriend";
    /**
     * Request codes matched in onActivityResult: one for the camera capture into picFileTemp, one
     * for picking an image from the gallery.
     */
    private static final int PHOTO_WITH_CAMERA = 1010;
    private static final int PHOTO_WITH_DATA = 1020;
    /**
     * Static copy of the visitor id from the intent, set in initData. It is used for CRM,
     * end-chat, blacklist and score requests and passed to the adapter.
     */
    public static String currentGuestid = "";
    /**
     * Cached lazily by hideSoftInput on first use.
     */
    private static InputMethodManager imm;
    // 会话handler
    private static Handler chatHandler;
    // 传递消息的handler
    private static Handler mHandler;
    /**
     * Visitor presence, written by onStart, userLogin and userLogout; volatile so a write made on
     * one thread is visible to reads on another. Every send path and photo picker checks it first
     * and shows the offline toast when false.
     */
    private static volatile boolean userOnline;
    private Dialog toastDialog = null;
    /**
     * True while a recording is running and the finger is still over the send button.
     * changeRecodeVoiceState clears it when the finger slides away, and stopRecVoice then discards
     * the clip instead of sending it.
     */
    private boolean isRecode = false;
    // 是否开始了录音
    private boolean beginRecode = false;
    // 是否处于语音输入状态
    private boolean isvoiceBtn = false;
    private String picPath = "";
    private ImageButton voice_button, photo_button, blackList_botton,
            endChat_button, crm_button, score_button;
    private ListViewCanRefresh chatFriend_listview;
    private EdittextCanClear chatFriend_message_edt;
    private ImageView chatFriend_sendmessage_btn, left, right;
    private Button chatFriend_sendmessage, all_emoji, recent_emoji, send_emoji,
            chat_voice_send_btn, comm_send_btn;
    private ImageView chat_product_smile_btn, chat_voice_btn;
    private RelativeLayout chatFriend_layout, common_word_layout,
            buttom_layout, smile_layout, black_layout;
    private LinearLayout options_layout;
    private RelativeLayout options_layout2;
    private GridView expressionGridView, recent_gridView;
    /**
     * Recent emoji positions split from the "recent_emoji" setting, for example "3#15#" gives
     * ["3","15"]. Its length is also the grid index of the trailing delete icon that getList
     * appends.
     */
    private String[] saveExpression = new String[]{};
    private String saveEmoji;
    private Button smile_send_picture_btn, smile_send_camera_photo_btn;
    private AudioManager audioManager;
    private Sensor mSensor;
    private SensorManager mSensorManager;
    private String companyid;
    private String userid;
    private String nickname;
    private String myid;
    private String myheadimg, userheadimg;
    private String userCompanyid;
    private String myCompanyid;
    /**
     * Wall-clock milliseconds when the long press started recording. stopRecVoice compares it with
     * the release time and resets it to 0.
     */
    private long speakTime = 0L;
    public int unreadnum = 0;
    /**
     * Number of newest rows currently loaded, used as the SQL offset for the next older page. 0
     * means nothing was loaded, and onStart then falls back to ChatMsglimitNum.
     */
    private int ChatMsglimit;
    /**
     * Initial page size (10) and the size of each older page fetched on pull-to-refresh (10).
     */
    private int ChatMsglimitNum = 10;
    private int ChatMsglimitIntervalNum = 10;
    /**
     * Index of the phrase group shown in the phrase popup; the left and right arrows wrap it
     * around nameList.
     */
    private int currentPos = 0;
    /**
     * 0 when the "more" options panel is closed and 1 when it is open, matching the 0° or 45°
     * rotation of the more button.
     */
    private int ClickStatus = 0;
    private TextView voice_recode_tv;
    private ImageView voice_recode_img;
    private ViewPager emoji_view_pager;
    private RadioGroup radioGroup;
    // 定义PopupWindow
    private PopupWindow popupWindow;
    // 相机生成的图片
    private File picFileTemp;
    /**
     * Screen coordinates of the hold-to-talk button: this array holds the top-left corner and
     * sendVoiceBtnLocation2 the bottom-right. Both are captured at long-press time and tested by
     * isMoveInSendBtn.
     */
    private int[] sendVoiceBtnLocation = new int[2];
    private int[] sendVoiceBtnLocation2;
    private PopupWindow popupSmileWindow;
    private PopupWindow popupPhraseBookWindow;
    /**
     * Forty maps, each with key "image" holding a drawable id. Index i holds drawable b(i+1); the
     * emoji handlers and getList index into it.
     */
    private List<Map<String, Integer>> expressionlist = new ArrayList<Map<String, Integer>>();
    /**
     * Entries backing the recent grid: the saved emoji in order, then one delete icon.
     */
    private List<Map<String, Integer>> savedExpressionlist = new ArrayList<Map<String, Integer>>();
    private List<Map<String, String>> phrasebookname = new ArrayList<Map<String, String>>();
    /**
     * Phrase items of the group currently shown; contentItemClickListener reads row positions from
     * it, so it must always be the list the visible adapter was built from.
     */
    private List<Map<String, Object>> listdata = new ArrayList<Map<String, Object>>();
    /**
     * Parallel to nameList: element i is a single-key map from nameList.get(i) to that group's
     * phrase items.
     */
    private List<Map<String, List<Map<String, Object>>>> phraseList = new ArrayList<>();
    private List<Map<String, Object>> bookList = new ArrayList<Map<String, Object>>();
    private List<String> nameList = new ArrayList<String>();
    private Map<String, List<Map<String, Object>>> singleGroup = new HashMap<String, List<Map<String, Object>>>();
    private AlertDialog alertDialog;
    /**
     * Message list shared by reference with ChatMsgAdapter. Every change must be followed by
     * notifyDataSetChanged so the adapter sees it.
     */
    private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
    /**
     * Reused across recordings when not null; release() sets it back to null, and updateMicStatus
     * stops polling once it is null.
     */
    private MediaRecorder recorder = null;
    private File myRecAudioFile = null;
    private Timer recTimer = null;
    private Http53PostClient http53PostClient;
    private TcpChatCallback tcpChatCallback;
    private ChatMsgAdapter msgAdapter;
    private SqlDbMethod dbMethod;
    private ConfigManger configManger;
    private DialogBychuanshao bychuanshao;
    private DialogCrmNo dialogCrmNo;
    private DialogCrmGuide dialogCrmGuide;
    private TextView title;
    private ListViewBychuanshao phrasebookListview;
    private ListView comm_word_listview;
    private RecyclerView recycleView;
    private PhraseBookListAdapter adBookListAdapter;
    private TextView common_word_text_view;
    private ViewPagerAdapter pagerAdapter;
    private List<Fragment> frgement_list = new ArrayList<Fragment>();
    private Fragment_first_emoji firstEmojiFragment;
    private Fragment_second_emoji secondEmojiFragment;
    public Boolean flag;
    private String search;
    private int search_msg;
    private int msg_pos;
    public String result;
    private int isLeave;
    /**
     * Re-posts updateMicStatus every 300 ms through mHandler while recording.
     */
    private Runnable mUpdateMicStatusTimer = new Runnable() {
        public void run() {
            updateMicStatus();
        }
    };

    /**
     * Returns the handler created in onCreate, so code outside the activity can post messages to
     * the current chat screen.
     */
    public static Handler getChatHandler() {
        return chatHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_friend);
        fragmentTitle.setContext(this, 88);
        configManger = ConfigManger.getInstance(this);
        dbMethod = SqlDbMethod.getInstance(this);
        tcpChatCallback = new TcpChatCallback();// 设置tcp回调
        // chatHandler dispatches to this activity's handleMessage, while mHandler handles mic
        // levels and the soft-keyboard hide request separately.
        chatHandler = new Handler(this);
        mHandler = new Handler(new UpdateMicMessageCallback());
        // 初始化httpclient
        http53PostClient = new Http53PostClient(this);
        http53PostClient.setCallBackListener(new crmCallBackListener());
        // 定义系统声音管理者
        audioManager = (AudioManager) this
                .getSystemService(Context.AUDIO_SERVICE);
        // 初始化距离传感器
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if ("".equals(configManger.getString("crm_guide"))) {
            showCrmGuide();
        }
        this.initData();// 初始化数据
        this.initView();// 初始化组件
        this.setListener();// 设置各个view的监听器
        this.setAdapter();
    }

    // 初始化数据
    private void initData() {
        // Reads the chat identity from the intent and the local user table. It also loads the 40
        // emoji drawables and the saved recent-emoji positions.
        Intent intent = getIntent();
        myid = configManger.getString("UserId");
        search = intent.getStringExtra(Search);
        if ("1".equals(search)) {
            search_msg = intent.getIntExtra(Search_Msg, 0);
        }
        nickname = intent.getStringExtra("nickname");
        // The nickname extra is URL-decoded. If decoding fails, the raw extra read just above is
        // kept.
        try {
            nickname = URLDecoder.decode(intent.getStringExtra("nickname"),
                    "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        userid = intent.getStringExtra("userid");
        currentGuestid = userid;
        companyid = intent.getStringExtra("companyid") != null ? intent
                .getStringExtra("companyid") : "";
        isLeave = intent.getIntExtra("isLeave", 0);
        this.getExpressionImageList();
        this.saveEmoji = configManger.getString("recent_emoji");
        this.saveExpression = saveEmoji.split("#");
        // Looks up the visitor and the agent in the User table to get head images and company ids
        // for the adapter and for the dwid fields of outgoing entries.
        List<User> userList = dbMethod
                .SelectSQL(
                        "select * from User u where u.[userid] =? group by u.userid",
                        new String[]{userid}, new User());
        List<User> myIdList = dbMethod
                .SelectSQL(
                        "select * from User u where u.[userid] =? group by u.userid",
                        new String[]{myid}, new User());
        if (userList != null) {
            userheadimg = userList.get(0).getHeadimg();
            userCompanyid = userList.get(0).getCompanyid();
        }
        if (myIdList != null) {
            myheadimg = myIdList.get(0).getHeadimg();
            myCompanyid = myIdList.get(0).getCompanyid();
        }
    }

    private void initView() {
        // Finds the views; the blacklist area is shown only when the "fkzz_permission" setting is
        // "admin" or "1".
        buttom_layout = (RelativeLayout) findViewById(R.id.buttom_layout);
        black_layout = (RelativeLayout) findViewById(R.id.black_layout);
        if ("admin".equals(configManger.getString("fkzz_permission"))
                || "1".equals(configManger.getString("fkzz_permission"))) {
            black_layout.setVisibility(View.VISIBLE);
        } else {
            black_layout.setVisibility(View.GONE);
        }
        chatFriend_message_edt = (EdittextCanClear) findViewById(R.id.chatFriend_message_edt);
        chatFriend_sendmessage_btn = (ImageView) findViewById(R.id.chatFriend_sendmessage_btn);
        chatFriend_sendmessage = (Button) findViewById(R.id.chatFriend_sendmessage);
        chat_voice_btn = (ImageView) findViewById(R.id.chat_voice_btn);
        chat_product_smile_btn = (ImageView) findViewById(R.id.chat_product_smile_btn);

        recent_gridView = (GridView) findViewById(R.id.recent_grid_view);
        emoji_view_pager = (ViewPager) findViewById(R.id.emoji_guide_viewpager);
        radioGroup = (RadioGroup) findViewById(R.id.emoji_radio_group);

        all_emoji = (Button) findViewById(R.id.all_emoji_btn);
        recent_emoji = (Button) findViewById(R.id.recent_emoji_btn);
        send_emoji = (Button) findViewById(R.id.emoji_send_btn);
        chat_voice_send_btn = (Button) findViewById(R.id.chat_voice_send_btn);
        chatFriend_layout = (RelativeLayout) findViewById(R.id.chatFriend_layout);
        chatFriend_listview = (ListViewCanRefresh) findViewById(R.id.chatFriend_listview);
        smile_layout = (RelativeLayout) findViewById(R.id.simile_layout);
        options_layout = (LinearLayout) findViewById(R.id.options_layout);// +更多布局
        options_layout2 = (RelativeLayout) findViewById(R.id.options_layout2);
        common_word_layout = (RelativeLayout) findViewById(R.id.common_words_layout);
        comm_word_listview = (ListView) findViewById(R.id.common_word_listview);
        common_word_text_view = (TextView) findViewById(R.id.comm_word_text_view);

        recycleView = (RecyclerView) findViewById(R.id.recyclerView);
        comm_send_btn = (Button) findViewById(R.id.send_comm_word);

        voice_button = (ImageButton) findViewById(R.id.voice_option);
        photo_button = (ImageButton) findViewById(R.id.photo_option);
        crm_button = (ImageButton) findViewById(R.id.crm_option);
        blackList_botton = (ImageButton) findViewById(R.id.black_list_option);
        score_button = (ImageButton) findViewById(R.id.score_option);
        endChat_button = (ImageButton) findViewById(R.id.end_chat_option);

    }

    /**
     * Wires input and panel listeners. Enter-to-send is attached only when the
     * Is_Send_Message_By_Enter setting is on.
     */
    private void setListener() {
        if (configManger.getBool("Is_Send_Message_By_Enter")) {
            chatFriend_message_edt.setOnKeyListener(new sendMessageByEnter());
        }
        chatFriend_message_edt.setOnClickListener(new btnClickListener());
        chatFriend_message_edt.addTextChangedListener(new EditTextWatcher());
        chatFriend_sendmessage_btn.setOnClickListener(new btnClickListener());
        chatFriend_sendmessage.setOnClickListener(new btnClickListener());
        all_emoji.setOnClickListener(new btnClickListener());
        recent_emoji.setOnClickListener(new btnClickListener());
        send_emoji.setOnClickListener(new btnClickListener());
        chat_voice_btn.setOnClickListener(new btnClickListener());
        chat_product_smile_btn.setOnClickListener(new btnClickListener());
        chat_voice_send_btn.setOnLongClickListener(new btnLongClickLinstener());
        chat_voice_send_btn.setOnTouchListener(new btnSendVoiceTouchListener());
        // Gaining focus closes the options panels, rotates the more button from 45° back to 0° and
        // resets ClickStatus, so the keyboard never sits next to an open panel.
        chatFriend_message_edt
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // 此处为得到焦点时的处理内容
                        if (hasFocus) {
                            options_layout.setVisibility(View.GONE);
                            options_layout2.setVisibility(View.GONE);
                            startAnimation(chatFriend_sendmessage_btn, 45, 0);
                            ClickStatus = 0;
                            setLayoutVisiable(chatFriend_message_edt);
                        }
                    }
                });
        chatFriend_message_edt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (chatFriend_message_edt.hasFocus()) {
                    options_layout.setVisibility(View.GONE);
                    options_layout2.setVisibility(View.GONE);
                    startAnimation(chatFriend_sendmessage_btn, 45, 0);
                    ClickStatus = 0;
                    setLayoutVisiable(chatFriend_message_edt);
                }
            }
        });
        // Sends when the keyboard's action key reports IME_ACTION_SEND; returning true marks the
        // action as handled.
        chatFriend_message_edt
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView arg0, int actionid,
                                                  KeyEvent arg2) {
                        boolean flag = false;
                        if (actionid == EditorInfo.IME_ACTION_SEND) {
                            sendTextmessage();
                            flag = true;
                        }
                        return flag;
                    }
                });
        voice_button.setOnClickListener(new btnClickListener());
        photo_button.setOnClickListener(new btnClickListener());
        crm_button.setOnClickListener(new btnClickListener());
        blackList_botton.setOnClickListener(new btnClickListener());
        score_button.setOnClickListener(new btnClickListener());
        endChat_button.setOnClickListener(new btnClickListener());


        // Pull-to-refresh on the message list loads the next older page (see onRefreshListener).
        chatFriend_listview.setonRefreshListener(new onRefreshListener());
    }

    /**
     * 设置适配器等等
     */
    private void setAdapter() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // 设置水平
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // 设置布局
        recycleView.setLayoutManager(linearLayoutManager);
        msgAdapter = new ChatMsgAdapter(this, mDataArrays, myid, myheadimg,
                userheadimg, nickname, isLeave, currentGuestid);
        chatFriend_listview.setAdapter(msgAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragmentTitle.setSaveflagavailable(getIntent().getIntExtra("isLeave",
                0) == 0);
        fragmentTitle.registeredLinstener(new TransferListener());
        fragmentTitle.setText(nickname);
        if (Main53kf.getMain53Activity() != null) {
            unreadnum = Main53kf.getMain53Activity().getUnreadNum();
            fragmentTitle
                    .setFragmenttitle_left_tv("(" + unreadnum + ")");
        }
        Tcp53MinaIoChatDisposeHandler t = Tcp53MinaIoChatDisposeHandler
                .getInstance(this);
        t.setTcpChatLinstener(userid, tcpChatCallback);
        t.setUserstatuschanged(this);
        // The visitor counts as online here when their id is in the TCP handler's leave list. The
        // title's save (transfer) button is enabled to match.
        if (Tcp53MinaIoChatDisposeHandler.getLeaveList().contains(userid)) {
            userOnline = true;
            fragmentTitle.setSaveflagavailable(true);
        } else {
            userOnline = false;
            fragmentTitle.setSaveflagavailable(false);
        }
        // Search mode loads rows 0..999999, which is effectively the whole conversation, so the
        // searched message is present. Otherwise it reloads as many rows as were loaded before, or
        // 10 on first start.
        if ("1".equals(search)) {
            this.getChatmessageFromDB(0, 999999);
        } else {
            this.getChatmessageFromDB(0, ChatMsglimit == 0 ? ChatMsglimitNum
                    : ChatMsglimit);
        }
    }

    @Override
    protected void onPause() {
        // Stops proximity updates while the screen is hidden; onResume registers them again.
        super.onPause();
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Tcp53MinaIoChatDisposeHandler.getInstance(this).onStop();
    }

    /**
     * Toggles the CRM guide; the first time it is shown, the "crm_guide" flag is stored as "1" so
     * onCreate does not show it again.
     */
    private void showCrmGuide() {
        if (!getDialogCrmGuide().isShowing()) {
            getDialogCrmGuide().show();
            configManger.setString("crm_guide", "1");
        } else {
            getDialogCrmGuide().dismiss();
        }
    }

    /**
     * Creates the guide dialog once and reattaches the tap-to-cancel listener on every call.
     */
    private DialogCrmGuide getDialogCrmGuide() {
        if (dialogCrmGuide == null) {
            dialogCrmGuide = new DialogCrmGuide(this, R.style.dialog, false);
        }
        dialogCrmGuide.getCrm_guide_layout().setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialogCrmGuide.cancel();
                    }
                });
        return dialogCrmGuide;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PHOTO_WITH_CAMERA:// 当选择拍照时调用
                if (resultCode == RESULT_OK) {
                    // The camera writes to the file chosen by getTempUri before the intent was
                    // started, so only its existence is checked here.
                    if (picFileTemp != null && picFileTemp.exists()) {
                        if (chatHandler != null) {
                            Message msg = chatHandler.obtainMessage(
                                    Handler_Chat_upRes_pic,
                                    picFileTemp.getAbsolutePath());
                            chatHandler.sendMessageDelayed(msg, 500);
                        }
                    } else {
                        Filestool.ShowToast(ChatFriend.this, "文件不存在");
                    }
                    // 关闭表情选择框
                    if (getSmilePopuptWindow().isShowing()) {
                        getSmilePopuptWindow().dismiss();
                    }
                }
                break;
            case PHOTO_WITH_DATA:// 从相册中选择
                if (resultCode == RESULT_OK) {
                    // The gallery returns a content URI, which Filestool.getPath converts to a
                    // file path before the existence check.
                    Uri uri = data.getData();
                    picPath = Filestool.getPath(this, uri);
                    if (Filestool.isExists(picPath)) {
                        if (chatHandler != null) {
                            Message msg = chatHandler.obtainMessage(
                                    Handler_Chat_upRes_pic, picPath);
                            chatHandler.sendMessageDelayed(msg, 500);
                        }
                    } else {
                        Filestool.ShowToast(ChatFriend.this, "文件不存在");
                    }
                    // 关闭表情选择框
                    if (getSmilePopuptWindow().isShowing()) {
                        getSmilePopuptWindow().dismiss();
                    }

                }
                break;
        }
    }

    /**
     * The first group goes in the title and list, and the remaining groups go in the horizontal
     * RecyclerView. Recycler position p therefore shows group p+1: for groups [A,B,C] the recycler
     * holds [B,C], and tapping position 1 loads C.
     */
    private void setCommonWordLayout() {
        if (nameList.size() != 0) {
            common_word_text_view.setText(nameList.get(0));
            listdata = phraseList.get(0).get(nameList.get(0));
            adBookListAdapter = new PhraseBookListAdapter(ChatFriend.this,
                    listdata);
            comm_word_listview.setAdapter(adBookListAdapter);
            comm_word_listview.setOnItemClickListener(new contentItemClickListener());
            List<String> recycle_name_list = new ArrayList<>();
            // Copies nameList from index 1 onward, skipping the group already shown in the title.
            for (int i = 0; i < nameList.size() - 1; i++) {
                recycle_name_list.add(nameList.get(i + 1));
            }
            // 创建adapter
            RecycleviewAdapter recycleviewAdapter = new RecycleviewAdapter(
                    ChatFriend.this, recycle_name_list);
            // 设置适配器
            recycleView.setAdapter(recycleviewAdapter);
            // 设置点击事件
            recycleviewAdapter
                    .setOnItemClickLitener(new RecycleviewAdapter.OnItemClickLitener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // The adapter is rebuilt rather than updated, so listdata must be
                            // reassigned before the new adapter is created for item clicks to read
                            // the right rows.
                            listdata = new ArrayList<>();
                            listdata = phraseList.get(position + 1).get(
                                    nameList.get(position + 1));
                            adBookListAdapter = new PhraseBookListAdapter(
                                    ChatFriend.this, listdata);
                            comm_word_listview.setAdapter(adBookListAdapter);
                        }

                        @Override
                        public void onItemLongClick(View view, int position) {

                        }
                    });
            comm_send_btn.setOnClickListener(new btnClickListener());
            // Tapping the title text switches the list back to the first group.
            common_word_text_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listdata = new ArrayList<>();
                    listdata = phraseList.get(0).get(nameList.get(0));
                    adBookListAdapter = new PhraseBookListAdapter(ChatFriend.this, listdata);
                    comm_word_listview.setAdapter(adBookListAdapter);
                }
            });

        }
    }

    // 对editext中的信息进行处理
    private String getEditMsg() {
        String s = null;
        String msg = chatFriend_message_edt.getText().toString().trim();
        if (msg != null && msg.length() > 0
                && Filestool.filterEmoji(msg).length() > 0) {
            // 清空输入框
            chatFriend_message_edt.setText("");
            s = Filestool.filterEmoji(msg);
        } else if (msg != null && msg.length() > 0
                && Filestool.filterEmoji(msg).length() == 0) {
            Filestool.ShowToast(ChatFriend.this, "暂不支持系统表情，请输入自定义表情!");
        }
        return s;
    }

    /**
     * Swaps the text box for the hold-to-talk button; showTextInput does the reverse.
     */
    private void showVoiceInput() {
        chatFriend_message_edt.setVisibility(View.GONE);
        chat_voice_send_btn.setVisibility(View.VISIBLE);
    }

    private void showTextInput() {
        chatFriend_message_edt.setVisibility(View.VISIBLE);
        chat_voice_send_btn.setVisibility(View.GONE);
    }

    @SuppressLint("NewApi")
    private void recordVoice() {
        try {
            myRecAudioFile = Filestool.mkTempfile("vocieTemp", ".amr",
                    Constants.path_fileTemp);
            if (myRecAudioFile != null) {
                if (recorder == null) {
                    // 创建录音对象
                    recorder = new MediaRecorder();
                    recorder.setOnErrorListener(this);
                }
                // reset() returns a reused recorder to its initial state before it is configured
                // again.
                recorder.reset();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setOutputFile(myRecAudioFile.getAbsolutePath());
                recorder.setAudioSamplingRate(16000);
                recorder.setAudioEncodingBitRate(128);
                // 设置录制的音频通道数
                recorder.setAudioChannels(1);
                // The 30 000 ms cap matches timerTask, which asks for a stop at its 30th
                // one-second tick.
                recorder.setMaxDuration(30000);
                try {
                    recorder.prepare();
                    recorder.start();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                // Marks recording as active and within the button, relabels the button, starts the
                // seconds timer and the first mic-level poll.
                isRecode = true;
                beginRecode = true;
                // 录制语音
                chat_voice_send_btn.setText("松开后发送");
                startRecTimer();
                this.updateMicStatus();

            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "recordVoice " + e.toString());
        }
    }

    /**
     * 录音计时器
     */
    private void startRecTimer() {
        recTimer = new Timer("rec-voice-timer");
        ChatFriend.timerTask task = new ChatFriend.timerTask();
        recTimer.schedule(task, 1000, 1000);
    }

    /**
     * 更新话筒状态
     */
    private void updateMicStatus() {
        // getMaxAmplitude returns 0..32767, so amplitude × 10 / 32768 gives a level of 0..9. For
        // example, 16 384 gives 5 and 32 767 gives 9, which changeMicState shows with the last
        // image. The call re-posts itself every 300 ms until recorder becomes null.
        if (recorder != null) {
            int vusize = recorder.getMaxAmplitude() * 10 / 32768;
            Message msg1 = Message.obtain();
            msg1.what = HANDLER_RECORD;
            msg1.arg1 = vusize;
            mHandler.sendMessage(msg1);
            mHandler.postDelayed(mUpdateMicStatusTimer, 300);
        }
    }

    /**
     * The inner query takes rows limit0..limit0+limit1 of this pair's undeleted messages, newest
     * first, and the outer query re-sorts them oldest first. With 35 messages, (0,10) yields
     * messages 26–35 in time order.
     */
    private void getChatmessageFromDB(int limit0, int limit1) {
        List<ChatMsgEntity> entities = dbMethod
                .SelectSQL(
                        "select * from  (select * from Message m where m.isdelete = 0 and ((m.sid =? and m.did =?) or (m.sid =? and m.did =?))  order by  time DESC limit ?,?) m2  order by m2.time ASC",
                        new String[]{
                                userid,
                                myid,
                                myid,
                                userid,
                                String.valueOf(limit0),
                                String.valueOf(limit1)
                        },
                        new ChatMsgEntity());
        // On success it replaces the whole list and records limit1 as the loaded count. When the
        // query returns null, the count is reset to 0.
        if (entities != null && msgAdapter != null) {
            ChatMsglimit = limit1;
            mDataArrays.clear();
            mDataArrays.addAll(entities);
            // In search mode it finds the index of the row whose _id equals the searched id and
            // selects the row before it, so one message of context shows above the hit.
            if ("1".equals(search)) {
                // 首先判断 搜索的消息在当前界面显示的次序
                msgAdapter.notifyDataSetChanged();
                for (int i = 0; i < entities.size(); i++) {
                    if (search_msg == entities.get(i).get_id()) {
                        msg_pos = i;
                        break;
                    }
                }
                chatFriend_listview.setSelection(msg_pos - 1);
            } else {
                // Normal loads scroll to the last row, the newest message.
                msgAdapter.notifyDataSetChanged();
                chatFriend_listview.setSelection(chatFriend_listview.getCount() - 1);
            }
        } else {
            ChatMsglimit = 0;
        }
    }

    // 数据库中获取更多数据
    private List<ChatMsgEntity> getMoreChatMessageFromDB(int limit0, int limit1) {
        return dbMethod
                .SelectSQL(
                        "select * from  (select * from Message m where m.isdelete = 0 and ((m.sid =? and m.did =?) or (m.sid =? and m.did =?))  order by  time DESC limit ?,?) m2  order by m2.time ASC",
                        new String[]{
                                userid,
                                myid,
                                myid,
                                userid,
                                String.valueOf(limit0),
                                String.valueOf(limit1)
                        },
                        new ChatMsgEntity());
    }

    /**
     * When the visitor is online, it builds an outgoing entry from the edit box and appends it to
     * the list. Nothing is added when getEditMsg returns null.
     */
    private void sendTextmessage() {
        if (!userOnline) {
            toNotiyfyUser();
        } else {
            ChatMsgEntity lastEntity = mDataArrays.isEmpty() ? null
                    : mDataArrays.get(mDataArrays.size() - 1);
            String lastType = lastEntity != null ? lastEntity.getType() : null;
            String msg = getEditMsg();
            if (msg != null) {
                ChatMsgEntity entity = new ChatMsgEntity();
                // Keeps type "4" when the last message in the list was type "4"; otherwise the
                // entry is plain text, type "1".
                if ("4".equals(lastType)) {
                    entity.setType("4");
                } else {
                    entity.setType("1");
                }
                entity.setSid(myid);
                entity.setDid(userid);
                entity.setTime(System.currentTimeMillis());
                // A message that is only a link is wrapped in [URL] markup before it is stored on
                // the entity.
                msg = regexTextMsg(msg);
                entity.setMsg(msg);
                // An empty or missing own company id is sent as "0"; the destination id uses
                // companyid from the intent when the visitor's stored company id is non-empty.
                entity.setS_dwid(myCompanyid != null
                        && !TextUtils.isEmpty(myCompanyid) ? myCompanyid : "0");
                entity.setD_dwid(userCompanyid != null
                        && !TextUtils.isEmpty(userCompanyid) ? companyid : "0");
                entity.setIsread(1);
                // issend starts at 0. TcpChatCallback sets it to 1 when an acknowledgement with
                // this entry's mark id arrives.
                entity.setIssend(0);
                mDataArrays.add(entity);
                msgAdapter.notifyDataSetChanged();
                chatFriend_listview.setSelection(chatFriend_listview.getCount() - 1);
            }
        }
    }

    // 将url地址包装成[URL]标记
    private String regexTextMsg(String msg) {
        String regex1 = "^((http|https)://)(([a-zA-Z0-9\\._-]+\\.[a-zA-Z]{2,6})|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,4})*(/[a-zA-Z0-9\\&%_\\./-~-]*)?";
        String regex2 = "^(([a-zA-Z0-9\\._-]+\\.[a-zA-Z]{2,6})|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,4})*(/[a-zA-Z0-9\\&%_\\./-~-]*)?";
        String regex3 = "^[a-zA-z]+://(\\\\w+(-\\\\w+)*)(\\\\.(\\\\w+(-\\\\w+)*))*(\\\\?\\\\S*)?$";
        Pattern pattern1 = Pattern.compile(regex1);
        Pattern pattern2 = Pattern.compile(regex2);
        Pattern pattern3 = Pattern.compile(regex3);
        Matcher matcher1 = pattern1.matcher(msg);
        Matcher matcher2 = pattern2.matcher(msg);
        Matcher matcher3 = pattern3.matcher(msg);
        if (matcher1.matches()) {
            String s = "[URL=" + msg + "]" + msg + "[/URL]";
            msg = "" + s;
        } else if (matcher2.matches()) {
            String s = "[URL=" + "http://" + msg + "]" + msg + "[/URL]";
            msg = "" + s;
        } else if (matcher3.matches()) {
            String s = "[URL]" + msg + "[/URL]";
            msg = "" + s;
        }
        return msg;
    }

    /**
     * 提醒用户离线
     */
    private void toNotiyfyUser() {
        Toast toast = Toast.makeText(getApplicationContext(), "用户已经离线了！",
                Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        LinearLayout toastView = (LinearLayout) toast.getView();

        ImageView image = new ImageView(ChatFriend.this);
        image.setImageResource(R.drawable.b2);
        toastView.addView(image, 0);
        toast.show();
    }

    /**
     * Appends a voice entry (type "3") whose msg is the local .amr path, with issend 2 and dwid
     * fields filled the same way as text. It is called from stopRecVoice only after the length
     * check.
     */
    private void sendVoicemessage(String path) {
        if (!userOnline) {
            toNotiyfyUser();
        } else {
            try {
                ChatMsgEntity entity = new ChatMsgEntity();
                entity.setSid(myid);
                entity.setDid(userid);
                entity.setTime(System.currentTimeMillis());
                entity.setMsg(path);
                entity.setS_dwid(myCompanyid != null
                        && !TextUtils.isEmpty(myCompanyid) ? myCompanyid : "0");
                entity.setD_dwid(userCompanyid != null
                        && !TextUtils.isEmpty(userCompanyid) ? companyid : "0");
                entity.setType("3");
                entity.setIsread(1);
                entity.setIssend(2);
                mDataArrays.add(entity);
                msgAdapter.notifyDataSetChanged();
                chatFriend_listview.setSelection(chatFriend_listview.getCount() - 1);

            } catch (Exception e) {
                Log.e(TAG, "sendVoicemessage " + e.toString());
            }

        }

    }

    /**
     * Same as sendVoicemessage but with type "2" and an image path, reached through the delayed
     * Handler_Chat_upRes_pic message.
     */
    private void sendPicmessage(String path) {
        try {
            if (!userOnline) {
                toNotiyfyUser();
            } else {
                ChatMsgEntity entity = new ChatMsgEntity();
                entity.setSid(myid);
                entity.setDid(userid);
                entity.setTime(System.currentTimeMillis());
                entity.setMsg(path);
                entity.setS_dwid(myCompanyid != null
                        && !TextUtils.isEmpty(myCompanyid) ? myCompanyid : "0");
                entity.setD_dwid(userCompanyid != null
                        && !TextUtils.isEmpty(userCompanyid) ? companyid : "0");
                entity.setType("2");
                entity.setIsread(1);
                entity.setIssend(2);
                mDataArrays.add(entity);
                msgAdapter.notifyDataSetChanged();
                chatFriend_listview.setSelection(chatFriend_listview.getCount() - 1);
            }
        } catch (Exception e) {
            Log.e(TAG, "sendVoicemessage " + e.toString());
        }
    }

    /**
     * Inflates the recording popup once. The hint text is reset to the "slide here to cancel" text
     * on every call, because changeRecodeVoiceState may have changed it during the previous
     * recording.
     */
    protected PopupWindow getPopuptWindow() {
        if (this.popupWindow == null) {
            View popupWindow_view = getLayoutInflater().inflate(
                    R.layout.voice_recode_windows, null, false);
            popupWindow = new PopupWindow(popupWindow_view,
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
            voice_recode_tv = (TextView) popupWindow_view
                    .findViewById(R.id.voice_recode_tv);
            voice_recode_img = (ImageView) popupWindow_view
                    .findViewById(R.id.voice_recode_img);
        }
        voice_recode_tv.setText("划到这里取消");
        return popupWindow;
    }

    /**
     * Acts only on a real change. Leaving the button switches the hint to "release to cancel" and
     * shows the delete image, and clearing isRecode makes stopRecVoice drop the clip.
     */
    private void changeRecodeVoiceState(boolean state) {
        if (state != isRecode) {
            if (state) {
                voice_recode_tv.setText("划到这里取消");
            } else {
                voice_recode_tv.setText("松开取消发送");
                voice_recode_img
                        .setBackgroundResource(R.drawable.chat_voice_delete);
            }
            isRecode = state;
        }
    }

    // 是否移动到了指定位置
    protected void isMoveInSendBtn(MotionEvent event) {
        if (event != null) {
            if (event.getRawX() >= this.sendVoiceBtnLocation[0]
                    && event.getRawX() <= this.sendVoiceBtnLocation2[0]
                    && event.getRawY() >= this.sendVoiceBtnLocation[1]
                    && event.getRawY() <= this.sendVoiceBtnLocation2[1]) {
                this.changeRecodeVoiceState(true);
            } else {
                this.changeRecodeVoiceState(false);
            }
        }
    }

    /**
     * 获得popupWindow_smile
     */
    @SuppressLint("NewApi")
    protected PopupWindow getSmilePopuptWindow() {
        if (this.popupSmileWindow == null) {

            View popupWindow_view = getLayoutInflater().inflate(
                    R.layout.product_review_smile_layout, null, false);
            popupSmileWindow = new PopupWindow(popupWindow_view,
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
            popupSmileWindow.setBackgroundDrawable(new BitmapDrawable());
            popupSmileWindow.setOutsideTouchable(true);
            popupSmileWindow.setFocusable(true);
            expressionGridView = (GridView) popupWindow_view
                    .findViewById(R.id.smile_gridview);
            expressionGridView.setOnItemClickListener(new ChatFriend.ExpressionItemClick());
            smile_send_picture_btn = (Button) popupWindow_view
                    .findViewById(R.id.smile_send_picture_btn);
            smile_send_camera_photo_btn = (Button) popupWindow_view
                    .findViewById(R.id.smile_send_camera_photo_btn);
            smile_send_picture_btn.setOnClickListener(new btnClickListener());
            smile_send_camera_photo_btn
                    .setOnClickListener(new btnClickListener());
            SimpleAdapter simpleAdapter = new SimpleAdapter(ChatFriend.this,
                    expressionlist, R.layout.item_single_expression_layout,
                    new String[]{"image"}, new int[]{R.id.expression_img});
            expressionGridView.setAdapter(simpleAdapter);
        }
        return popupSmileWindow;
    }

    @SuppressLint("NewApi")
    protected PopupWindow getPhraseBookPopupWindow() {
        if (this.popupPhraseBookWindow == null) {
            View popupWindow_view = getLayoutInflater().inflate(
                    R.layout.phrasebook_layout, null, false);
            popupPhraseBookWindow = new PopupWindow(popupWindow_view,
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
            popupPhraseBookWindow.setBackgroundDrawable(new BitmapDrawable());
            popupPhraseBookWindow.setOutsideTouchable(true);
            popupPhraseBookWindow.setFocusable(true);
            phrasebookListview = (ListViewBychuanshao) popupWindow_view
                    .findViewById(R.id.phrasebook_content_list);
            title = (TextView) popupWindow_view.findViewById(R.id.phrase_title);
            left = (ImageView) popupWindow_view.findViewById(R.id.turn_left);
            left.setOnClickListener(new btnClickListener());
            right = (ImageView) popupWindow_view.findViewById(R.id.turn_right);
            right.setOnClickListener(new btnClickListener());
            title.setText(nameList.get(0));
            listdata = phraseList.get(0).get(nameList.get(0));
            adBookListAdapter = new PhraseBookListAdapter(ChatFriend.this,
                    listdata);
            phrasebookListview.setAdapter(adBookListAdapter);
            phrasebookListview.setOnItemClickListener(new contentItemClickListener());
        }
        return popupPhraseBookWindow;
    }

    /**
     * Resolves drawables b1..b40 by reflection on R.drawable. If a name is missing, the loop stops
     * there and the entries added so far are kept.
     */
    private void getExpressionImageList() {
        expressionlist.clear();
        int i = 1;
        try {
            for (i = 1; i <= 40; i++) {
                Map<String, Integer> map = new HashMap<String, Integer>();
                int resourcesID = Integer.parseInt(R.drawable.class
                        .getDeclaredField("b" + i).get(null).toString());
                map.put("image", resourcesID);
                expressionlist.add(map);
            }
        } catch (Exception e) {
            Log.e(TAG, "getExpressionImageList： " + e.toString());
        }
    }

    /**
     * Opens the system picker for any image type; the result returns under PHOTO_WITH_DATA.
     */
    private void selectPhotoFromData() {
        if (!userOnline) {
            toNotiyfyUser();
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, PHOTO_WITH_DATA);
        }
    }

    /**
     * Asks the camera to write into a fresh temp file whose URI goes in EXTRA_OUTPUT;
     * onActivityResult reads picFileTemp afterwards.
     */
    private void selectPhotoFromCamera() {
        if (!userOnline) {
            toNotiyfyUser();
        } else {
            Intent intent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            Uri uri = getTempUri();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, PHOTO_WITH_CAMERA);
        }

    }

    /**
     * Stores the new temp file in picFileTemp as a side effect, so each capture overwrites the
     * previous target.
     */
    private Uri getTempUri() {
        picFileTemp = getTempFile();
        return Uri.fromFile(picFileTemp);
    }

    /**
     * Creates a .jpg under the photo temp folder. On IOException it logs, shows a toast and
     * returns null.
     */
    private File getTempFile() {
        File file = null;
        try {
            file = Filestool.mkTempfile("picTemp", ".jpg",
                    Constants.path_photoTemp);
        } catch (IOException e) {
            Log.e(TAG, "getTempFile :" + e.toString());
            Filestool.ShowToast(ChatFriend.this, "图片生成失败");
        }

        return file;
    }

    @SuppressLint("NewApi")
    private void hideSoftInput() {

        try {
            if (imm == null) {
                imm = (InputMethodManager) this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
            }
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            Log.e(TAG, "hideSoftInput:" + e.toString());
        }

    }

    @SuppressLint("NewApi")
    private Dialog getToastDialog() {

        try {
            // 检查是否为MIUI系统
            boolean isMIUI = Build.FINGERPRINT.toUpperCase().contains("MIUI");
            if (isMIUI) {
                if (this.toastDialog == null) {
                    toastDialog = new Dialog(ChatFriend.this);
                    toastDialog.getWindow().setGravity(Gravity.TOP);
                    WindowManager.LayoutParams lp = toastDialog.getWindow()
                            .getAttributes();
                    lp.width = LayoutParams.WRAP_CONTENT;
                    toastDialog.getWindow().setAttributes(lp);
                }
                return this.toastDialog;
            } else {
                if (this.alertDialog == null) {
                    alertDialog = new AlertDialog.Builder(ChatFriend.this,
                            R.style.CustomProgressDialog).create();
                    alertDialog.getWindow().setGravity(Gravity.TOP);
                    WindowManager.LayoutParams lp = alertDialog.getWindow()
                            .getAttributes();
                    lp.width = LayoutParams.WRAP_CONTENT;
                    alertDialog.getWindow().setAttributes(lp);
                }
                return this.alertDialog;
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e.toString());
            return null;
        }

    }

    /**
     * Does nothing unless a recording was started. It stops the recorder, sends the clip only if
     * the finger stayed on the button and more than a second passed, then cancels the timer,
     * closes the countdown dialog and popup, relabels the button, releases the recorder and clears
     * both flags.
     */
    private void stopRecVoice() {
        try {
            if (recorder != null && beginRecode) {
                // Detaches the error listener first so stopping does not trigger onError's reset.
                recorder.setOnErrorListener(null);
                recorder.setPreviewDisplay(null);
                try {
                    recorder.stop();
                } catch (RuntimeException e) {
                    // Nothing usable was recorded; the recorder is still released below.
                    isRecode = false;
                }
                if (isRecode) {
                    // Example: pressed at t = 5 000 ms and released at 5 800 ms gives 800 ms,
                    // which is too short, so only the toast appears. Released at 6 200 ms, the
                    // clip is sent.
                    if (Calendar.getInstance().getTimeInMillis() - speakTime > 1000)// 录音的时间大于1秒钟才发送录音
                    {
                        this.sendVoicemessage(myRecAudioFile.getAbsolutePath());
                    } else {
                        Filestool.ShowToast(ChatFriend.this, "录音时间过短");
                    }
                    speakTime = 0L;
                }
                if (recTimer != null) {
                    recTimer.cancel();
                }
                if (getToastDialog() != null && getToastDialog().isShowing()) {
                    getToastDialog().dismiss();
                }
                chat_voice_send_btn.setText("按住 说话");
                // release() also sets recorder to null, so the next long press builds a new
                // MediaRecorder and updateMicStatus stops re-posting.
                this.release();
                recorder = null;
                beginRecode = false;
                isRecode = false;
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "stopRecVoice:" + e.toString());
        }

    }

    /**
     * Switches the emoji area to the recent grid and rebuilds it from the "recent_emoji" setting.
     * When the setting is empty, the grid keeps whatever adapter it had.
     */
    private void getRecentEmoji() {
        emoji_view_pager.setVisibility(View.GONE);
        recent_gridView.setVisibility(View.VISIBLE);
        radioGroup.setVisibility(View.INVISIBLE);
        saveEmoji = configManger.getString("recent_emoji");
        if (!TextUtils.isEmpty(saveEmoji)) {
            saveExpression = saveEmoji.split("#");
            savedExpressionlist = getList(saveExpression);
            if (savedExpressionlist.size() != 0
                    && savedExpressionlist != null) {
                SimpleAdapter simpleAdapter = new SimpleAdapter(ChatFriend.this,
                        savedExpressionlist,
                        R.layout.item_single_expression_layout,
                        new String[]{"image"}, new int[]{R.id.expression_img});
                recent_gridView.setAdapter(simpleAdapter);
                // Grid taps are routed through chatHandler as recent_Emoji with the grid position,
                // so the same code handles inserting an emoji and the trailing delete icon.
                recent_gridView
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                                    View view, int position, long id) {
                                Message message = getChatHandler()
                                        .obtainMessage();
                                message.what = recent_Emoji;
                                message.obj = position;
                                chatHandler.sendMessage(message);
                            }
                        });
            }
        }
    }

    /**
     * Maps each saved position string to its expressionlist entry and appends the "delete"
     * drawable. For ["3","15"] it returns [b4, b16, delete], so grid position 2, equal to the
     * array length, is the delete key. An empty array returns null.
     */
    private List<Map<String, Integer>> getList(String[] exp) {
        List<Map<String, Integer>> recentList = null;
        if (exp.length != 0) {
            recentList = new ArrayList<Map<String, Integer>>();
            for (int i = 0; i < exp.length; i++) {
                int j = Integer.valueOf(exp[i]);
                recentList.add(expressionlist.get(j));
            }
            try {
                int deleteId = Integer.parseInt(R.drawable.class
                        .getDeclaredField("delete").get(null).toString());
                Map<String, Integer> map = new HashMap<String, Integer>();
                map.put("image", deleteId);
                recentList.add(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return recentList;
    }

    /**
     * Shows phrase group pos in the popup title and rebuilds its list adapter; pos must be a valid
     * index into both nameList and phraseList.
     */
    private void updateData(int pos) {
        title.setText(nameList.get(pos));
        listdata = new ArrayList<Map<String, Object>>();
        listdata = phraseList.get(pos).get(nameList.get(pos));
        adBookListAdapter = new PhraseBookListAdapter(ChatFriend.this, listdata);
        phrasebookListview.setAdapter(adBookListAdapter);
    }

    /**
     * 处理handler消息
     */
    @Override
    public boolean handleMessage(Message msg) {
        chatHandler.obtainMessage();
        try {
            switch (msg.what) {
                case Handler_Chat_upRes_pic:// 发送图片消息
                    this.sendPicmessage(msg.obj.toString());
                    break;
                case cosult_crm:
                    this.cosultCrm();
                    break;
                case open_crm_now:
                    this.openCrmNow();
                    break;
                // With "crm_on" set, the message text in msg.obj opens CrmActivity as crm_info for
                // the current visitor, with the result under EDIT_CRM_INFO. Otherwise the "CRM not
                // enabled" dialog is shown if it is not already showing.
                case CRM_MSG:
                    if (configManger.getBoolean("crm_on")) {
                        setLayoutVisiable(chatFriend_message_edt);
                        // 长按的消息作为 CRM 记录的备注
                        startActivityForResult(new Intent(this, CrmActivity.class).putExtra("userid", currentGuestid)
                                .putExtra("crm_info", msg.obj.toString()), EDIT_CRM_INFO);
                    } else {
                        if (!getDialogCrm().isShowing()) {
                            getDialogCrm().show();
                            setLayoutVisiable(chatFriend_message_edt);
                        }
                    }
                    break;
                case recent_Emoji:// 最近表情
                    int recentPosition = (Integer) msg.obj;
                    // Position equal to the saved count is the delete icon appended by getList;
                    // any other position is looked up in saveExpression to get the expressionlist
                    // index.
                    if (recentPosition == saveExpression.length) {
                        this.deleteEmoji();
                    } else {
                        int emojiIndex = Integer.valueOf(saveExpression[recentPosition]);
                        Bitmap bitmap = BitmapFactory.decodeResource(
                                getResources(),
                                expressionlist.get(emojiIndex).get("image"));
                        ImageSpan imageSpan = new ImageSpan(ChatFriend.this,
                                bitmap);
                        // Tags count from 1, so index 4 becomes "{53b#5#}", which is 8 characters.
                        // A two-digit number makes 9, and the ImageSpan covers the whole tag so it
                        // shows as one picture.
                        String str = "{53b#" + (emojiIndex + 1) + "#}";
                        SpannableString spannableString = new SpannableString(str);
                        if (emojiIndex < 10) {
                            spannableString.setSpan(imageSpan, 0, 8,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            spannableString.setSpan(imageSpan, 0, 9,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        chatFriend_message_edt.append(spannableString);
                        chatFriend_message_edt.requestFocus();
                    }
                    break;
                // The first page sends positions 0–19 for emoji b1–b20; position 20 is its delete
                // key.
                case First_Emoji:// 第一界面表情接收界面
                    int position = (Integer) msg.obj;
                    if (position == 20) {
                        this.deleteEmoji();
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeResource(
                                getResources(),
                                expressionlist.get(position).get("image"));
                        ImageSpan imageSpan = new ImageSpan(ChatFriend.this,
                                bitmap);
                        String str = "{53b#" + (position + 1) + "#}";
                        SpannableString spannableString = new SpannableString(str);
                        // The span length follows the tag's digit count: position 8 gives
                        // "{53b#9#}" (8 chars) and position 9 gives "{53b#10#}" (9 chars).
                        if (position + 1 < 10) {
                            spannableString.setSpan(imageSpan, 0, 8,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            spannableString.setSpan(imageSpan, 0, 9,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        chatFriend_message_edt.append(spannableString);
                        chatFriend_message_edt.requestFocus();
                        // 将最近使用的表情存入配置
                        String recentEntry = position + "#";
                        saveEmoji = configManger.getString("recent_emoji");
                        String[] exp = saveEmoji.split("#");
                        if (exp.length >= 20) {
                            Filestool.removeArrayItem(exp, 0);
                        }
                        if (!saveEmoji.contains(recentEntry)) {
                            saveEmoji = saveEmoji + recentEntry;
                            configManger.setString("recent_emoji", saveEmoji);
                        }
                    }
                    break;
                // The second page reuses grid positions 0–19 for expressionlist indices 20–39, so
                // position 0 gives tag "{53b#21#}"; all of these have two digits, hence the fixed
                // 9-character span. Position 20 is again delete.
                case Second_Emoji:// 第二界面表情接收界面
                    int secondPosition = (Integer) msg.obj;
                    if (secondPosition == 20) {
                        this.deleteEmoji();
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeResource(
                                getResources(),
                                expressionlist.get(secondPosition + 20).get("image"));
                        ImageSpan imageSpan = new ImageSpan(ChatFriend.this,
                                bitmap);
                        String str = "{53b#" + (secondPosition + 20 + 1) + "#}";
                        SpannableString spannableString = new SpannableString(str);
                        spannableString.setSpan(imageSpan, 0, 9,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        chatFriend_message_edt.append(spannableString);
                        chatFriend_message_edt.requestFocus();
                        // 将最近使用的表情存入配置
                        String recentEntry = (secondPosition + 20) + "#";
                        saveEmoji = configManger.getString("recent_emoji");
                        String[] exp = saveEmoji.split("#");
                        if (exp.length >= 20) {
                            Filestool.removeArrayItem(exp, 0);
                        }
                        if (!saveEmoji.contains(recentEntry)) {
                            saveEmoji = saveEmoji + recentEntry;
                            configManger.setString("recent_emoji", saveEmoji);
                        }
                    }
                    break;
                // The visitor's new nickname arrives as text in msg.obj and replaces the title.
                case change_vistor_name:
                    nickname = msg.obj.toString();
                    fragmentTitle.setText(nickname);
                    break;
                // Parses the reply JSON and reads detail.info; the success toast appears only when
                // info is exactly the "sent successfully" text. The blacklist case below does the
                // same check.
                case score://客户评分推送成功
                    JSONObject jsonObject = new JSONObject(msg.obj.toString());
                    JSONObject detail = jsonObject.getJSONObject("detail");
                    String info = detail.getString("info");
                    if (info.equals("发送成功")) {
                        Toast.makeText(this, "推送评分成功", Toast.LENGTH_LONG).show();
                    }
                    break;
                case black://加入黑名单接口
                    JSONObject jsonObject1 = new JSONObject(msg.obj.toString());
                    JSONObject detail1 = jsonObject1.getJSONObject("detail");
                    String info1 = detail1.getString("info");
                    if (info1.equals("发送成功")) {
                        Toast.makeText(this, "加入黑名单成功", Toast.LENGTH_LONG).show();
                    }
                    break;
                // The dialog is opened on the first countdown tick while the finger is still on
                // the button; every tick then updates the title to the remaining seconds.
                case HANDLER_REC_TIME:// 录音时间
                    if (!getToastDialog().isShowing() && isRecode) {
                        getToastDialog().setTitle(
                                "将在" + msg.arg1 + "秒后结束录音");
                        getToastDialog().show();
                    }
                    getToastDialog().setTitle("将在" + msg.arg1 + "秒后结束录音");
                    break;
                case HANDLER_STOP_REC:// 停止录音的消息
                    this.stopRecVoice();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e.toString());
        }
        return false;
    }

    /**
     * Deletes backwards from the cursor. If the text between the last "{" before the cursor and
     * the cursor is a custom emoji tag, the whole tag is removed and its position is dropped from
     * "recent_emoji"; otherwise one character is removed. For "hi{53b#5#}" with the cursor at 10,
     * characters 2–10 go.
     */
    private void deleteEmoji() {
        if (!TextUtils.isEmpty(chatFriend_message_edt.getText())) {
            int selection = chatFriend_message_edt.getSelectionStart();
            // 截取到当前光标处的文字
            if (selection > 0) {
                String text = chatFriend_message_edt.getText().toString()
                        .substring(0, selection);
                // 截取到光标最后的{
                int index = text.lastIndexOf("{");
                // 找到最后一个{
                if (index != -1) {
                    CharSequence old_emoji = text.substring(index, selection);
                    // 判断是否是自定义表情
                    if (EmojiUtils.containsEmoji(old_emoji.toString())) {
                        chatFriend_message_edt.getEditableText().delete(index,
                                selection);
                        // 从最近使用的表情中移除
                        int pos = EmojiUtils.EmojiPos(old_emoji.toString());
                        if (pos != -1) {
                            String saveString = configManger
                                    .getString("recent_emoji");
                            if (saveString.contains(pos + "#")) {
                                saveString = saveString.replace(pos + "#", "");
                            }
                            configManger.setString("recent_emoji", saveString);
                        }
                    } else {
                        chatFriend_message_edt.getEditableText().delete(
                                selection - 1, selection);
                    }
                } else {
                    chatFriend_message_edt.getEditableText().delete(
                            selection - 1, selection);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<User> users = dbMethod
                .SelectSQL(
                        "select * from User u where u.[userid] =? group by u.userid",
                        new String[]{userid}, new User());
        if (users != null && users.size() > 0) {
            for (User user : users) {
                String guest_name = user.getNickname();
                if (!"null".equalsIgnoreCase(guest_name)
                        && !"".equals(guest_name)
                        && !nickname.equals(guest_name)) {
                    try {
                        // Stored names are URL-decoded. If the text is not valid URL encoding,
                        // decode throws IllegalArgumentException and the stored name is used as
                        // is.
                        nickname = URLDecoder.decode(guest_name, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        nickname = guest_name; // stored decoded already
                    }
                    fragmentTitle.setText(nickname);
                    break;
                }
            }
        }
        mSensorManager.registerListener(this, mSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * 会话转接
     */
    private void selectCustomService() {
        Intent intent = new Intent();
        intent.setClass(this, ChatTransfer.class);
        // All of the chat's extras (userid among them), so ChatTransfer can reopen this chat.
        intent.putExtras(getIntent());
        startActivity(intent);
    }

    @Override
    public void userLogin(String sid) {
        if (sid.equals(userid)) {
            fragmentTitle.setSaveflagavailable(true);
            userOnline = true;
        }
    }

    @Override
    public void userLogout(String sid) {
        if (sid.equals(userid)) {
            fragmentTitle.setSaveflagavailable(false);
            userOnline = false;
        }
    }

    // 会话转接监听
    class TransferListener implements fragmentTitle.onSaveBtnClickListener {
        @Override
        public void onSaveBtnClick() {
            selectCustomService();
        }
    }

    // 点击事件监听
    class btnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.chatFriend_sendmessage_btn:// 更多点击事件
                    hideSoftInput();
                    // Toggles the options panel and rotates the more button to match. ClickStatus
                    // is set after setLayoutVisiable because that method resets it to 0.
                    if (ClickStatus == 0) {
                        startAnimation(chatFriend_sendmessage_btn, 0, 45);
                        setLayoutVisiable(options_layout);
                        ClickStatus = 1;
                    } else {
                        startAnimation(chatFriend_sendmessage_btn, 45, 0);
                        setLayoutVisiable(chatFriend_message_edt);
                        ClickStatus = 0;
                    }
                    break;
                case R.id.chatFriend_sendmessage:
                    sendTextmessage();
                    break;
                case R.id.chatFriend_message_edt:
                    setLayoutVisiable(chatFriend_message_edt);
                    break;
                // Starts an asynchronous phrase download, then toggles the common-phrase panel.
                // The panel's lists are filled only when the response arrives, in getPhraseBook's
                // onPostExecute.
                case R.id.chat_voice_btn:
                    getPhraseBook();
                    hideSoftInput();
                    if (View.GONE == common_word_layout.getVisibility()) {
                        setLayoutVisiable(common_word_layout);
                    } else {
                        setLayoutVisiable(chatFriend_message_edt);
                    }
                    break;
                case R.id.chat_product_smile_btn:
                    hideSoftInput();
                    if (View.GONE == smile_layout.getVisibility()) {
                        setLayoutVisiable(smile_layout);
                    } else {
                        setLayoutVisiable(chatFriend_message_edt);
                    }
                    break;
                case R.id.all_emoji_btn:// 显示所有表情的按钮
                    recent_gridView.setVisibility(View.GONE);
                    emoji_view_pager.setVisibility(View.VISIBLE);
                    radioGroup.setVisibility(View.VISIBLE);
                    setLayoutVisiable(smile_layout);
                    break;
                case R.id.recent_emoji_btn:// 显示最近表情的按钮
                    getRecentEmoji();
                    break;
                case R.id.emoji_send_btn:
                    sendTextmessage();
                    break;
                case R.id.smile_send_picture_btn:// 从相册中选取发送图片
                    selectPhotoFromData();
                    break;
                case R.id.smile_send_camera_photo_btn:// 打开照相
                    selectPhotoFromCamera();
                    break;
                // Arrows wrap around: with 3 groups, left from 0 goes to 2 and right from 2 goes
                // to 0.
                case R.id.turn_left:
                    if (currentPos == 0) {
                        currentPos = nameList.size() - 1;
                    } else {
                        currentPos = currentPos - 1;
                    }
                    updateData(currentPos);
                    break;
                case R.id.turn_right:
                    if (currentPos == nameList.size() - 1) {
                        currentPos = 0;
                    } else {
                        currentPos = currentPos + 1;
                    }
                    updateData(currentPos);
                    break;
                case R.id.send_comm_word:
                    sendTextmessage();
                    break;
                case R.id.voice_option:
                    if (isvoiceBtn == false) {
                        showVoiceInput();
                        isvoiceBtn = true;
                    } else {
                        showTextInput();
                        isvoiceBtn = false;
                    }
                    break;
                case R.id.photo_option:
                    showPhotoDialog();
                    break;
                // With "crm_on" set, it opens the CRM popup for the current visitor. Otherwise it
                // shows the not-enabled dialog once and closes the options panel.
                case R.id.crm_option:
                    if (configManger.getBoolean("crm_on")) {
                        startAnimation(chatFriend_sendmessage_btn, 45, 0);
                        setLayoutVisiable(chatFriend_message_edt);
                        new showPopupWindowCrm(ChatFriend.this, currentGuestid,
                                "", ChatFriend.this).initPopupWindowCRM(v);
                    } else {
                        if (!getDialogCrm().isShowing()) {
                            getDialogCrm().show();
                            startAnimation(chatFriend_sendmessage_btn, 45, 0);
                            setLayoutVisiable(chatFriend_message_edt);
                        }
                    }
                    break;
                case R.id.black_list_option:
                    showBlackListPopupWindow(v);
                    break;
                case R.id.score_option:
                    showScorePopupWindow(v);
                    break;
                // End-chat confirmation is offered only while the visitor is online; otherwise a
                // toast says the conversation has ended.
                case R.id.end_chat_option:
                    if (userOnline) {
                        showEndChatPopupWindow(v);
                    } else {
                        Toast.makeText(ChatFriend.this, "对话已结束", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Receives this visitor's TCP events, registered in onStart. Any exception is logged, so a bad
     * payload does not stop later events.
     */
    class TcpChatCallback implements Tcp53MinaIoChatDisposeHandler.CallBackTcpChatLinstener {
        @SuppressLint("NewApi")
        @Override
        public void CallBackChat(int Handler_CMD, Object message) {
            try {
                switch (Handler_CMD) {
                    // Server acknowledgement for a sent message, matched by mark id: it cancels
                    // the adapter's pending timer for that id when one is running, hides the
                    // progress and failed markers, sets the time label and marks the bound entity
                    // as sent (issend 1).
                    case 105007:
                        Tcp53AQSTResponse aqst = (Tcp53AQSTResponse) message;
                        String uuid = aqst.getDetail().getMarkid();
                        if (msgAdapter.getTimerHashMap().containsKey(uuid)
                                && Filestool.findThread(uuid)) {
                            Timer timer = msgAdapter.getTimerHashMap().get(uuid);
                            timer.cancel();
                        }
                        if (msgAdapter.getViewTempMap().containsKey(uuid)) {
                            ChatMsgAdapter.ViewHolder v = msgAdapter.getViewTempMap().get(uuid);
                            v.item_chat_bar.setVisibility(View.GONE);
                            v.item_chat_msg_failed.setVisibility(View.GONE);
                            // The time label is computed against the previous entry stored as a
                            // view tag when that entry has a time. Rows without a previous entry
                            // get an absolute time.
                            ChatMsgEntity lastentity = (ChatMsgEntity) v.item_chattime_tv
                                    .getTag(R.string.KeyMsg_tag_lastentity);
                            if (lastentity != null) {
                                if (lastentity.getTime() != 0) {
                                    TimerHelper.getInstance(ChatFriend.this)
                                            .setTimeTextViewdate(
                                                    lastentity.getTime(), aqst.getDetail()
                                                            .getTime(), v.item_chattime_tv);
                                }
                            } else {
                                TimerHelper.getInstance(ChatFriend.this)
                                        .setTimeViewdate(aqst.getDetail().getTime(),
                                                v.item_chattime_tv);
                            }
                            ChatMsgEntity entity = (ChatMsgEntity) v.item_chattime_tv
                                    .getTag(R.string.KeyMsg_tag_entity);
                            entity.setIssend(1);
                        }
                        break;
                    // An incoming message: it is copied into a ChatMsgEntity marked as sent,
                    // appended to mDataArrays and scrolled into view.
                    case 105008:
                        Tcp53SQSTResponse entity = (Tcp53SQSTResponse) message;
                        ChatMsgEntity msg = new ChatMsgEntity();
                        msg.set_id(entity.get_id());
                        msg.setTime(entity.getTime());
                        msg.setSid(entity.getSid());
                        msg.setDid(entity.getDid());
                        msg.setMsg(entity.getMsg());
                        msg.setType(entity.getType());
                        msg.setIsLeave(entity.getIsLeave());
                        msg.setIssend(1);
                        // Concatenating "" turns a null name into "null", which the check below
                        // rejects together with the empty string.
                        String guest_name = entity.getGuest_name() + "";
                        if (!"null".equalsIgnoreCase(guest_name)
                                && !"".equals(guest_name)
                                && !nickname.equals(guest_name)) {
                            nickname = URLDecoder.decode(guest_name, "UTF-8");
                            fragmentTitle.setText(nickname);
                        }
                        // An incoming message with isLeave 0 switches the adapter to live-chat
                        // display.
                        if (entity.getIsLeave() == 0) {
                            msgAdapter.setLeave(0);

                        }
                        mDataArrays.add(msg);
                        msgAdapter.notifyDataSetChanged();
                        chatFriend_listview.setSelection(
                                chatFriend_listview.getCount() - 1);
                        break;
                    // Same acknowledgement handling as 105007, with the mark id and time read from
                    // the details of a Tcp53RLMResponse.
                    case 105032:
                        Tcp53RLMResponse rlm = (Tcp53RLMResponse) message;
                        String uuidLeave = rlm.getDetails().getMarkid();
                        if (msgAdapter.getTimerHashMap().containsKey(uuidLeave)
                                && Filestool.findThread(uuidLeave)) {
                            Timer timer = msgAdapter.getTimerHashMap().get(uuidLeave);
                            timer.cancel();
                        }
                        if (msgAdapter.getViewTempMap().containsKey(uuidLeave)) {
                            ChatMsgAdapter.ViewHolder v = msgAdapter.getViewTempMap().get(uuidLeave);
                            v.item_chat_bar.setVisibility(View.GONE);
                            v.item_chat_msg_failed.setVisibility(View.GONE);
                            ChatMsgEntity lastentity = (ChatMsgEntity) v.item_chattime_tv
                                    .getTag(R.string.KeyMsg_tag_lastentity);
                            if (lastentity != null) {
                                if (lastentity.getTime() != 0) {
                                    TimerHelper.getInstance(ChatFriend.this)
                                            .setTimeTextViewdate(
                                                    lastentity.getTime(), rlm.getDetails()
                                                            .getTime(), v.item_chattime_tv);
                                }
                            } else {
                                TimerHelper.getInstance(ChatFriend.this)
                                        .setTimeViewdate(rlm.getDetails().getTime(),
                                                v.item_chattime_tv);
                            }
                            ChatMsgEntity entityRLM = (ChatMsgEntity) v.item_chattime_tv
                                    .getTag(R.string.KeyMsg_tag_entity);
                            entityRLM.setIssend(1);
                        }
                        break;
                    // Recounts unread messages in the background and refreshes the title badge.
                    case 105044:
                        ChatFriend.this.UiUpdataNumTotal();
                        break;
                    default:
                        break;

                }
            } catch (Exception e) {
                Log.e(TAG, "TcpChatCallback " + e.toString());
            }
        }
    }

    /**
     * Handles taps in the popup emoji grid. Tags are offset by 40, so position 0 becomes
     * "{53b#41#}", always two digits and a 9-character span, while the image comes from
     * expressionlist at the tapped position. The popup closes after insertion.
     */
    class ExpressionItemClick implements AdapterView.OnItemClickListener {

        @SuppressLint("NewApi")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Bitmap bitmap = BitmapFactory
                    .decodeResource(
                            getResources(),
                            expressionlist.get(position).get("image"));
            ImageSpan imageSpan = new ImageSpan(ChatFriend.this, bitmap);
            String str = "{53b#" + (position + 1 + 40) + "#}";
            SpannableString spannableString = new SpannableString(str);
            spannableString.setSpan(imageSpan, 0, 9,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            chatFriend_message_edt.append(spannableString);
            chatFriend_message_edt.requestFocus();
            if (getSmilePopuptWindow().isShowing()) {
                getSmilePopuptWindow().dismiss();
            }
        }
    }

    // 获取常用语事件监听
    class contentItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String content = (String) listdata.get(position).get("content");
            chatFriend_message_edt.setText(content);
        }
    }

    // 开通CRM接口处理
    class crmCallBackListener implements Http53PostClient.CallBackListener {
        @Override
        public void onSuccess(int code, String result) {
            try {
                JSONObject jsonObject;
                switch (code) {
                    case 1029://开通CRM，获取唯一token
                        jsonObject = new JSONObject(result);
                        String str = jsonObject.getString("server_response");
                        JSONObject j = new JSONObject(str);
                        String status_code = j.getString("status_code");
                        String detail = j.getString("details");
                        String temp_token = new JSONObject(detail).getString("temp_token");
                        // Only status_code "201" opens the CRM page with the temporary token and
                        // closes the not-enabled dialog.
                        if ("201".equals(status_code)) {
                            // 打开CRM
                            openWebPage(Http53PostClient.CRM_OPEN_ADDRESS + temp_token, "开通CRM");
                            getDialogCrm().dismiss();
                        }
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int code, String result) {

        }
    }

    /**
     * Buttons of the photo chooser dialog: camera, gallery and cancel. Each closes the dialog
     * first.
     */
    class DialogHeadIconListener implements DialogBychuanshao.OnClickListener {
        @Override
        public void onBtn01Click() {// 为 相 机
            bychuanshao.dismiss();
            if (!userOnline) {
                toNotiyfyUser();
            } else {
                Intent intent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                // The temp file is created before the permission check. If permission is
                // requested, onRequestPermissionsResult creates another one for the capture it
                // starts.
                Uri uri = getTempUri();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                // From API 23 the camera permission is checked at run time. Without it, a request
                // is made and this click ends; the capture is started from
                // onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int cameraPermission = ContextCompat.checkSelfPermission(ChatFriend.this, Manifest.permission.CAMERA);
                    if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ChatFriend.this, new String[]{Manifest.permission.CAMERA},
                                REQUEST_CODE_ASK_CAMERA);
                        return;
                    } else {
                        startActivityForResult(intent, PHOTO_WITH_CAMERA);
                    }
                } else {
                    startActivityForResult(intent, PHOTO_WITH_CAMERA);
                }

            }
        }

        @Override
        public void onBtn02Click() {// 为相 册
            bychuanshao.dismiss();
            if (!userOnline) {
                toNotiyfyUser();
            } else {
                Intent intent = new Intent();
                intent.setType("image/*");
                // Unlike selectPhotoFromData this uses ACTION_GET_CONTENT. Both return under
                // PHOTO_WITH_DATA and go through Filestool.getPath.
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, PHOTO_WITH_DATA);
            }
        }

        @Override
        public void onBtn03Click() {// 为取消
            bychuanshao.dismiss();
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        if (mr != null) {
            try {
                mr.reset();
            } catch (IllegalStateException e) {
                Log.w("Yixia", "stopRecord", e);
            } catch (Exception e) {
                Log.w("Yixia", "stopRecord", e);
            }
        }
    }

    /**
     * Callback method to be invoked when the accuracy of the sensor has
     * changed.
     *
     * @param sensor   The {@link Sensor Sensor} for which the accuracy has changed.
     * @param accuracy The new accuracy of this sensor
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * 释放录音器
     */
    public void release() {
        if (recorder != null) {
            recorder.setOnErrorListener(null);
            try {
                recorder.release();
            } catch (IllegalStateException e) {
                Log.w("Yixia", "stopRecord", e);
            } catch (Exception e) {
                Log.w("Yixia", "stopRecord", e);
            }
        }
        recorder = null;
    }

    /**
     * Counts elapsed seconds on the Timer thread and reports to chatHandler. Ticks 25–29 send the
     * remaining time (5, 4, 3, 2, 1) and every tick from 30 on requests a stop until stopRecVoice
     * cancels the Timer.
     */
    class timerTask extends TimerTask {
        private int recTime = 0;

        public timerTask() {
            super();
            recTime = 0;
        }

        @Override
        public void run() {
            recTime++;
            if (recTime >= 25 && recTime < 30) {
                // 每隔一秒，发送一次消息给UI线程
                if (chatHandler != null) {
                    Message msg = chatHandler.obtainMessage();
                    msg.what = HANDLER_REC_TIME;
                    msg.arg1 = 30 - recTime;
                    chatHandler.sendMessage(msg);
                }
            } else if (recTime >= 30) {
                // 通知UI线程停止录音
                if (chatHandler != null) {
                    chatHandler.sendEmptyMessage(HANDLER_STOP_REC);
                }
            }
        }

    }

    // 长按事件监听
    class btnLongClickLinstener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.chat_voice_send_btn:
                    if (!userOnline) {
                        toNotiyfyUser();
                    } else {
                        getPopuptWindow().showAtLocation(
                                chatFriend_listview, Gravity.CENTER, 0, 0);
                        chat_voice_send_btn
                                .getLocationOnScreen(sendVoiceBtnLocation);
                        // Stores the bottom-right corner from the top-left plus the button's width
                        // and height.
                        sendVoiceBtnLocation2 = new int[]{
                                sendVoiceBtnLocation[0]
                                        + chat_voice_send_btn.getWidth(),
                                sendVoiceBtnLocation[1]
                                        + chat_voice_send_btn.getHeight()
                        };
                        speakTime = Calendar.getInstance().getTimeInMillis();
                        recordVoice();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    // 触屏事件监听
    class btnSendVoiceTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (v.getId()) {
                case R.id.chat_voice_send_btn:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (beginRecode) {
                            stopRecVoice();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (beginRecode) {
                            isMoveInSendBtn(event);
                        }
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    }


    /**
     * Enter is consumed for both key-down and key-up so no newline is inserted, but the message is
     * sent only on key-down, once per press.
     */
    class sendMessageByEnter implements android.view.View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean flag = false;
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                flag = true;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    sendTextmessage();
                }
            }
            return flag;
        }
    }

    @SuppressLint("NewApi")
    class UpdateMicMessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_RECORD:
                    changeMicState(msg.arg1);
                    break;
                case 3:
                    ConfigManger.getInstance(ChatFriend.this.getParent())
                            .RemoveKey("groupname");
                    configManger.setString("groupname", String.valueOf(msg.obj));
                    break;
                case HANDLER_IS_SOFT:
                    hideSoftInput();
                    break;
            }
            return false;
        }
    }

    /**
     * Shows one of seven level images while still recording within the button; levels 6–9 all use
     * the last image.
     */
    private void changeMicState(int i) {
        if (voice_recode_img != null && isRecode) {
            switch (i) {
                case 0:
                    voice_recode_img
                            .setBackgroundResource(R.drawable.chat_voice_talk_0);
                    break;
                case 1:
                    voice_recode_img
                            .setBackgroundResource(R.drawable.chat_voice_talk_1);
                    break;
                case 2:
                    voice_recode_img
                            .setBackgroundResource(R.drawable.chat_voice_talk_2);
                    break;
                case 3:
                    voice_recode_img
                            .setBackgroundResource(R.drawable.chat_voice_talk_3);
                    break;
                case 4:
                    voice_recode_img
                            .setBackgroundResource(R.drawable.chat_voice_talk_4);
                    break;
                case 5:
                    voice_recode_img
                            .setBackgroundResource(R.drawable.chat_voice_talk_5);
                    break;
                case 6:
                    voice_recode_img
                            .setBackgroundResource(R.drawable.chat_voice_talk_6);
                    break;
                default:
                    voice_recode_img
                            .setBackgroundResource(R.drawable.chat_voice_talk_6);
                    break;
            }
        }
    }

    /**
     * Shows the send button while the box has text and the more button while it is empty.
     */
    private class EditTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                chatFriend_sendmessage_btn.setVisibility(View.GONE);
                chatFriend_sendmessage.setVisibility(View.VISIBLE);
            } else {
                chatFriend_sendmessage_btn.setVisibility(View.VISIBLE);
                chatFriend_sendmessage.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    }

    /**
     * 联想和更多view以及表情view的切换
     *
     * @param v
     */
    private void setLayoutVisiable(View v) {
        switch (v.getId()) {
            case R.id.simile_layout:
                chat_voice_btn.setImageDrawable(getResources().getDrawable(
                        R.drawable.headphone_btn2x));
                chat_product_smile_btn.setImageDrawable(getResources()
                        .getDrawable(R.drawable.emoj_close_btn2x));
                options_layout2.setVisibility(View.GONE);
                options_layout.setVisibility(View.GONE);
                smile_layout.setVisibility(View.VISIBLE);
                common_word_layout.setVisibility(View.GONE);
                chatFriend_sendmessage_btn
                        .setImageResource(R.drawable.more_add_btn2x);
                ClickStatus = 0;
                if (View.GONE == radioGroup.getVisibility()) {
                    radioGroup.setVisibility(View.VISIBLE);
                }

                // Each time the smile panel opens, the two emoji page fragments and the pager
                // adapter are created again.
                emoji_view_pager.setOnPageChangeListener(new MyPageChangeListener());
                // load fragment
                frgement_list.clear();
                firstEmojiFragment = new Fragment_first_emoji();
                secondEmojiFragment = new Fragment_second_emoji();
                frgement_list.add(firstEmojiFragment);
                frgement_list.add(secondEmojiFragment);
                pagerAdapter = new ViewPagerAdapter(
                        getSupportFragmentManager(), frgement_list);
                emoji_view_pager.setAdapter(pagerAdapter);
                break;
            case R.id.common_words_layout:
                chat_voice_btn.setImageDrawable(getResources().getDrawable(
                        R.drawable.headphone_open));
                chat_product_smile_btn.setImageDrawable(getResources()
                        .getDrawable(R.drawable.emoj_open));
                options_layout2.setVisibility(View.GONE);
                options_layout.setVisibility(View.GONE);
                smile_layout.setVisibility(View.GONE);
                common_word_layout.setVisibility(View.VISIBLE);
                chatFriend_sendmessage_btn.setImageResource(R.drawable.more_add_btn2x);
                ClickStatus = 0;
                break;
            case R.id.options_layout:
                options_layout2.setVisibility(View.VISIBLE);
                options_layout.setVisibility(View.VISIBLE);
                smile_layout.setVisibility(View.GONE);
                common_word_layout.setVisibility(View.GONE);
                chat_voice_btn.setImageDrawable(getResources().getDrawable(
                        R.drawable.headphone_btn2x));
                chat_product_smile_btn.setImageDrawable(getResources()
                        .getDrawable(R.drawable.emoj_open));
                chatFriend_sendmessage_btn
                        .setImageResource(R.drawable.more_add_btn2x);
                ClickStatus = 0;
                break;
            default:
                chat_voice_btn.setImageDrawable(getResources().getDrawable(
                        R.drawable.headphone_btn2x));
                chat_product_smile_btn.setImageDrawable(getResources()
                        .getDrawable(R.drawable.emoj_open));
                chatFriend_sendmessage_btn
                        .setImageResource(R.drawable.more_add_btn2x);
                ClickStatus = 0;
                options_layout.clearAnimation();
                options_layout2.clearAnimation();
                smile_layout.clearAnimation();
                common_word_layout.clearAnimation();
                options_layout2.setVisibility(View.GONE);
                options_layout.setVisibility(View.GONE);
                smile_layout.setVisibility(View.GONE);
                common_word_layout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Confirmation popup for ending the chat, reusing the blacklist layout with its own texts.
     * Confirming stores the visitor id as "guestId" and sends the IULN message through
     * MessageManager.
     */
    private void showEndChatPopupWindow(View view) {
        // 一个自定义的布局，作为显示的内容
        View contentView = LayoutInflater.from(this).inflate(
                R.layout.black_list_layout, null);
        ImageView cancel = (ImageView) contentView.findViewById(R.id.iv_cancel);
        TextView ensure = (TextView) contentView.findViewById(R.id.tv_ensure);
        TextView visitor_info = (TextView) contentView.findViewById(R.id.visitor_name);
        TextView tv = (TextView) contentView.findViewById(R.id.textView);
        try {
            URLDecoder.decode(nickname, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        tv.setText("");
        visitor_info.setText("是否确定结束对话");
        final PopupWindow popupWindow = new PopupWindow(contentView,
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.white));
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        ensure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                configManger.setString("guestId", currentGuestid);
                MessageManager.sendJsonMessage(MessageManager.getIULNbody(ChatFriend.this, currentGuestid));
                popupWindow.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Blacklist confirmation. The colour span starts at index 5, after the five-character prefix,
     * and ends at nickname.length() + 5, so a 4-character nickname colours characters 5–8.
     * Confirming sends IBLK with the visitor id, the "guest_ip" extra and the current time.
     */
    private void showBlackListPopupWindow(View view) {
        // 一个自定义的布局，作为显示的内容
        View contentView = LayoutInflater.from(this).inflate(
                R.layout.black_list_layout, null);
        ImageView cancel = (ImageView) contentView.findViewById(R.id.iv_cancel);
        TextView ensure = (TextView) contentView.findViewById(R.id.tv_ensure);
        TextView visitor_info = (TextView) contentView.findViewById(R.id.visitor_name);
        TextView tv = (TextView) contentView.findViewById(R.id.textView);
        SpannableString ss = new SpannableString("是否确定将" + nickname + "加入黑名单？");
        ss.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.consult_content)), 5,
                nickname.length() + 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText("加入黑名单后，将不再接收该访客的任何信息。");
        visitor_info.setText(ss);
        final PopupWindow popupWindow = new PopupWindow(contentView,
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.white));
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        ensure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageManager.sendJsonMessage(MessageManager.getIBLKbody(ChatFriend.this, currentGuestid,
                        getIntent().getStringExtra("guest_ip"), "", TimerHelper.getTimeYS()));
                popupWindow.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Confirmation popup for pushing a rating request; confirming sends IVOT with "0" and the
     * visitor id.
     */
    private void showScorePopupWindow(View view) {
        // 一个自定义的布局，作为显示的内容
        View contentView = LayoutInflater.from(this).inflate(
                R.layout.black_list_layout, null);
        ImageView cancel = (ImageView) contentView.findViewById(R.id.iv_cancel);
        TextView ensure = (TextView) contentView.findViewById(R.id.tv_ensure);
        TextView visitor_info = (TextView) contentView.findViewById(R.id.visitor_name);
        TextView tv = (TextView) contentView.findViewById(R.id.textView);
        try {
            URLDecoder.decode(nickname, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        tv.setText("");
        visitor_info.setText("是否确定为访客推送评分？");
        final PopupWindow popupWindow = new PopupWindow(contentView,
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.white));
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        ensure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageManager.sendJsonMessage(MessageManager.getIVOTbody(ChatFriend.this, "0", currentGuestid));
                popupWindow.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Rotates the view about its centre in 50 ms. setFillAfter keeps the final angle, so the more
     * button stays at 45° while the options are open.
     */
    private void startAnimation(View view, float fromDegrees, float toDegrees) {
        RotateAnimation rotateAnimation = new RotateAnimation(fromDegrees,
                toDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(50);
        rotateAnimation.setFillAfter(true);
        view.startAnimation(rotateAnimation);
    }

    /**
     * Creates the CRM-not-enabled dialog once and reattaches its three button listeners on every
     * call.
     */
    private DialogCrmNo getDialogCrm() {
        if (dialogCrmNo == null) {
            dialogCrmNo = new DialogCrmNo(this, R.style.dialog, true);
        }
        dialogCrmNo.getCancelDialog().setOnClickListener(new CrmClickListener());
        dialogCrmNo.getOpen_crm_now().setOnClickListener(new CrmClickListener());
        dialogCrmNo.getCosult_crm_info().setOnClickListener(new CrmClickListener());
        return dialogCrmNo;
    }

    // 打开CRM
    private void openCrmNow() {
        Map<String, String> param = new HashMap<String, String>();
        String saas_token = configManger.getString("Saas_Token");
        //获取saas产品服务验证信息
        param.put("action", "getTempToken");
        param.put("token", saas_token);
        param.put("app_key", "YOUR_APP_KEY");
        http53PostClient.execute(Http53PostClient.SaasUrlLGI, param, 1029);
    }

    // 咨询CRM
    private void cosultCrm() {
        openWebPage(Http53PostClient.CRM_INTR_ADDRESS, "CRM介绍");
        getDialogCrm().dismiss();
    }

    /**
     * Starts Web53client with the page title and URL as extras.
     */
    private void openWebPage(String url, String str) {
        Intent intent = new Intent(this, Web53client.class);
        intent.putExtra("IntentKeyTitle", str);
        intent.putExtra("IntentKeyUrl", url);
        this.startActivity(intent);
    }

    /**
     * Builds a new photo chooser dialog on each call; DialogHeadIconListener handles its buttons.
     */
    private void showPhotoDialog() {
        bychuanshao = new DialogBychuanshao(ChatFriend.this,
                R.style.HeadiconDialog, 10, true);
        bychuanshao.setOnClickLintener(new DialogHeadIconListener());
        bychuanshao.show();
    }

    /**
     * Checks the indicator radio button at the pager's current index on every scroll callback.
     */
    class MyPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            ((RadioButton) radioGroup.getChildAt(position)).setChecked(true);
        }

        @Override
        public void onPageSelected(int position) {

        }
    }

    /**
     * Dispatches the CRM dialog's buttons to dismiss, open CRM or consult CRM.
     */
    class CrmClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.crm_cancel_btn:
                    getDialogCrm().dismiss();
                    break;
                case R.id.open_crm_now:
                    openCrmNow();
                    break;
                case R.id.cosult_crm_info:
                    cosultCrm();
                    break;
                default:
                    break;
            }
        }
    }

    // 获取未读消息数量
    public void UiUpdataNumTotal() {
        new AsyncTask<String, Integer, Integer>() {
            @Override
            protected Integer doInBackground(String... params) {
                return SqlDbMethod.getInstance(ChatFriend.this)
                        .selectNotReadMessageNumTotal(params[0]);
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                unreadnum = result;
                fragmentTitle
                        .setFragmenttitle_left_tv("(" + unreadnum + ")");
            }
        }.execute(ConfigManger.getInstance(ChatFriend.this).getString("UserId"));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float range = event.values[0];
        if (range == mSensor.getMaximumRange()) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } else {
            if (configManger.getBool("receiver_mode")) {
                Toast.makeText(this, "听筒模式", Toast.LENGTH_LONG).show();
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setSpeakerphoneOn(false);
            } else {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
    }

    // 调用常用语数据
    private void getPhraseBook() {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                String response;
                try {
                    android.os.Process.setThreadPriority(
                            android.os.Process.THREAD_PRIORITY_BACKGROUND); // 设置为后台线程优先级
                    Map<String, String> temp = new HashMap<String, String>();
                    temp.put("company_id", ConfigManger.getInstance(
                            ChatFriend.this.getParent()).getString("CompanyId"));
                    temp.put("id6d", ConfigManger.getInstance(
                            ChatFriend.this.getParent()).getString("UserId"));
                    temp.put("check_id", MD5Util.MD5("YOUR_CHECK_ID_SALT"));
                    result = new Http53PostClient().httpBeginPost(
                            "http://"
                                    + ConfigManger.getInstance(
                                    ChatFriend.this.getParent())
                                    .getString("alias")
                                    + "/impl/rpc_cyy.php?action=get_cyy",
                            temp);
                    response = result;
                } catch (Exception e) {
                    e.printStackTrace();
                    response = null;
                }
                return response;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try {
                    Map<String, String> innerMap = new HashMap<String, String>();
                    // A failed request returns null, and String.valueOf makes it "null", so the
                    // JSON parse throws and is caught. A "[]" data array leaves the previous
                    // groups in place.
                    JSONObject obj = new JSONObject(String.valueOf(result));
                    String outStr = obj.getString("data");
                    if (!outStr.equals("[]")) {
                        nameList.clear();
                        phraseList.clear();
                        JSONArray outArray = new JSONArray(outStr);
                        for (int i = 0; i < outArray.length(); i++) {
                            bookList = new ArrayList<Map<String, Object>>();
                            singleGroup = new HashMap<String, List<Map<String, Object>>>();
                            String groupname = String.valueOf(outArray
                                    .getJSONObject(i).getString("group_name"));
                            JSONObject inobj = new JSONObject(String
                                    .valueOf(outArray.getJSONObject(i)));
                            JSONArray inArray = new JSONArray(String
                                    .valueOf(inobj.getString("data")));
                            for (int j = 0; j < inArray.length(); j++) {
                                JSONObject common = inArray.getJSONObject(j);
                                Map<String, Object> singleMap = new HashMap<String, Object>();
                                // Items whose is_advance is "1" are skipped, and a group left with
                                // no items is dropped, so nameList and phraseList stay the same
                                // length and in the same order.
                                if (!common.getString("is_advance").equals("1")) {
                                    singleMap.put("advance", common
                                            .getString("is_advance").toString());
                                    singleMap.put("content", common
                                            .getString("content").toString());
                                    bookList.add(singleMap);
                                }
                            }
                            if (bookList.size() > 0) {
                                singleGroup.put(groupname, bookList);
                                nameList.add(groupname);
                                phraseList.add(singleGroup);
                            }
                        }
                        setCommonWordLayout();
                        if (nameList.size() > 0) {
                            for (int j = 0; j < nameList.size(); j++) {
                                Map<String, String> map = new HashMap<String, String>();
                                map.put(PHASE_NAME, nameList.get(j));
                                phrasebookname.add(map);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }.execute("");
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_CAMERA:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri uri = getTempUri();
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(intent, PHOTO_WITH_CAMERA);
                } else {
                    //用户拒绝权限请求的处理
                    Toast.makeText(ChatFriend.this, "相机权限被拒绝", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
        chatHandler.removeCallbacksAndMessages(null);
    }

    // 下拉加载更多聊天记录
    class onRefreshListener implements ListViewCanRefresh.OnRefreshListener {
        @SuppressLint("NewApi")
        @Override
        public void onRefresh() {
            new AsyncTask<Void, Void, List<ChatMsgEntity>>() {
                @SuppressLint("NewApi")
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Auto-scroll is switched off while older rows are inserted at the top;
                    // otherwise the list would jump to the bottom.
                    chatFriend_listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                }

                @Override
                protected List<ChatMsgEntity> doInBackground(Void... params) {
                    return getMoreChatMessageFromDB(ChatMsglimit,
                            ChatMsglimitIntervalNum);
                }

                @Override
                protected void onPostExecute(List<ChatMsgEntity> result) {
                    if (result != null) {
                        // Example: with 10 rows loaded, the page at offset 10 brings 10 older
                        // ones, the count becomes 20 and setSelection(20 − 10) lands on the row
                        // that was first before the refresh. The adapter's cached view map is
                        // cleared because positions have shifted.
                        int limit = ChatMsglimit;
                        ChatMsglimit = ChatMsglimit + ChatMsglimitIntervalNum;
                        mDataArrays.addAll(0, result);
                        msgAdapter.clearViewMap();
                        msgAdapter.notifyDataSetChanged();
                        chatFriend_listview.setSelection(chatFriend_listview.getCount()
                                - limit);
                    } else {
                        Filestool.ShowToast(ChatFriend.this, "没有更多聊天记录");
                    }
                    // 一秒后恢复自动滚动到底部
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                                chatFriend_listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                            } catch (InterruptedException e) {
                                Log.e(TAG, "Runnable: " + e.toString());
                            }
                        }
                    }).start();
                    chatFriend_listview.onRefreshComplete();
                }
            }.execute();
        }
    }
}
