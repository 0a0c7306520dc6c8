/*
 * Shows the signed-in agent's conversation list: every partner who has exchanged non-deleted
 * messages with the current UserId, newest first, with partners who have unread messages moved
 * ahead, read from the local SQLite tables on a background task. The rows live in a static list
 * that TalkFriendAdapter wraps. ShowTalkFriendsItems refills that list on start, on a Tab_Talk
 * message through the static handler, after a rename callback, after marking a row read and after
 * clearing all records. Tapping a row or a search hit marks that partner's incoming messages read,
 * sends any value stored in ConfigManger under the partner's id, and opens ChatFriend. A search
 * dialog filters the loaded rows by name and id and queries message text, while a swipe menu and a
 * confirm dialog mark read, delete one conversation or clear every record.
 */
package com.galvatro.android53kf.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.Entities.SearchHistoryEntity;
import com.galvatro.android53kf.SqlliteDB.Entities.TalkFriendEntity;
import com.galvatro.android53kf.SqlliteDB.SqlDbMessage;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.Tcp53Service.MessageManager;
import com.galvatro.android53kf.Tcp53Service.Tcp53MinaIoChatDisposeHandler;
import com.galvatro.android53kf.Tcp53Service.Tcp53MinaIoDisposeHandler;
import com.galvatro.android53kf.activity.chat.ChatFriend;
import com.galvatro.android53kf.activity.main.Main53kf;
import com.galvatro.android53kf.adapter.SearchContactAdapter;
import com.galvatro.android53kf.adapter.SearchRecordAdapter;
import com.galvatro.android53kf.adapter.TalkFriendAdapter;
import com.galvatro.android53kf.entities.HeadimgBitmap;
import com.galvatro.android53kf.revision.swipeview.SwipeMenu;
import com.galvatro.android53kf.revision.swipeview.SwipeMenuCreator;
import com.galvatro.android53kf.revision.swipeview.SwipeMenuItem;
import com.galvatro.android53kf.revision.swipeview.SwipeMenuListView;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.utils.Notification53Manager;
import com.galvatro.android53kf.utils.TimerHelper;
import com.galvatro.android53kf.widget.DialogBychuanshao;
import com.galvatro.android53kf.widget.DialogNotice;
import com.galvatro.android53kf.widget.DialogSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the Handler.Callback behind the static handler, as the click listener for its own views
 * and for the clear-records dialog buttons, and as the swipe-menu listener for the conversation
 * list.
 */
public class fragmentMain_talk extends Fragment implements Handler.Callback, View.OnClickListener, SwipeMenuListView.OnMenuItemClickListener {
    private final static String TAG = "fragmentMain_talk";
    private Activity activity;
    private View view;
    private ImageView call;
    private TextView managerCall;
    private TextView managerName;
    private ConfigManger configManger;
    /**
     * Static, so the most recently attached instance owns it; it is rebuilt in onAttach and handed
     * out through getHandler.
     */
    private static Handler handler;
    private RelativeLayout noPermission;
    private ImageView no_talk;
    /**
     * Holds user ids that the chat handler keeps. A partner found here opens ChatFriend with
     * isLeave 2 instead of 0.
     */
    public static ArrayList<String> leaveList = Tcp53MinaIoChatDisposeHandler.getLeaveList();
    /**
     * Message codes read by handleMessage: Tab_Talk reloads the list and Talk_Menu opens the
     * clear-records confirmation.
     */
    public final static int Tab_Talk = 1010;
    public final static int Talk_Menu = 1011;
    /**
     * The rename callback reads these two values and returns early while either of them is empty.
     */
    private String newName = "";
    private String vistorId = "";
    private SqlDbMethod dbMethod;
    private String myid;
    private TalkFriendAdapter talkFriendAdapter;
    private PullToRefreshScrollView pullToRefreshScrollView;
    /**
     * Time text shown in the pull-to-refresh "last refreshed" label; it is replaced on each pull.
     */
    private String refreshTime = "";
    private DialogNotice ClearChatDialog;
    private DialogBychuanshao cleardialogBychuanshao;
    private Tcp53MinaIoDisposeHandler tcp53MinaIoDisposeHandler;
    private DialogSearch dialogSearch;
    private SearchContactAdapter sContactAdapter;
    private ListView contactListView;
    private ListView talkHisListview;
    private ScrollView listLayout;
    private SwipeMenuListView TalkWithFriends_list;
    private ImageView editSearch;
    private String searchText = "";
    /**
     * Tracks whether the search dialog shows every contact match or only the first three;
     * getContactEntities resets it to false on each new result with more than three matches.
     */
    private boolean isExpand = false;
    /**
     * Both fields are replaced with new lists on each search keystroke, and the click listeners
     * read them at click time, so a row position always indexes the latest result.
     */
    private List<TalkFriendEntity> contactList = new ArrayList<>();
    private List<TalkFriendEntity> historyList = new ArrayList<>();
    private EditText searchEdit;
    /**
     * Static and shared with every TalkFriendAdapter built here. It is refilled in place rather
     * than replaced, which keeps adapters that already wrap it valid, and onDestroy empties it.
     */
    private static List<TalkFriendEntity> talkFriendEntities = new ArrayList<>();

    /**
     * Other components post Tab_Talk or Talk_Menu through this. It returns null until the first
     * onAttach.
     */
    public static Handler getHandler() {
        return handler;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The Handler(Callback) constructor binds to the looper of the current thread, so messages
        // are handled on the thread that attaches the fragment, with this class's handleMessage as
        // the callback.
        handler = new Handler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbMethod = SqlDbMethod.getInstance(activity);
        configManger = ConfigManger.getInstance(activity);
        // A TCP callback is registered here, and a new one is registered again in onStart each
        // time the fragment becomes visible.
        tcp53MinaIoDisposeHandler = new Tcp53MinaIoDisposeHandler(activity);
        //回调监听
        tcp53MinaIoDisposeHandler.setCallBackTcpLinstener(new TcpNickNameCallback());

    }


   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_talk_layout, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // FindView must run before initData, because initData sets the adapter on the list view
        // and the text on the manager views that FindView looks up.
        FindView();
        initData();
    }

    @Override
    public void onStart() {
        super.onStart();
        // After re-registering the callback, the list is reloaded from the database, so changes
        // made while the fragment was stopped show up when it returns.
        tcp53MinaIoDisposeHandler.setCallBackTcpLinstener(new TcpNickNameCallback());
        ShowTalkFriendsItems();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending message and posted Runnable on the shared handler, so
        // no queued Tab_Talk reload touches views after destruction.
        handler.removeCallbacksAndMessages(null);
        try {
            if(talkFriendAdapter!=null){
                // Frees each cached head image held in the adapter's bitmap map, skipping entries
                // that are null or already recycled so recycle is never called twice on the same
                // bitmap.
                for (HeadimgBitmap headimgBitmap : talkFriendAdapter.getBitmaps().values()){
                    if(headimgBitmap!=null&& headimgBitmap.getBitmap()!=null&& !headimgBitmap.getBitmap().isRecycled()){
                        headimgBitmap.getBitmap().recycle();
                    }
                }
                // The static list is emptied and the adapter notified so that no row still refers
                // to a bitmap that was just recycled. Any exception here is only logged.
                talkFriendEntities.clear();
                talkFriendAdapter.notifyDataSetChanged();
            }
        }catch (Exception e){
            Log.e(TAG,""+e.toString());
        }
    }

    private void FindView() {

        call = (ImageView) view.findViewById(R.id.iv_call);
        call.setOnClickListener(this);
        managerCall =(TextView) view.findViewById(R.id.manager_num);
        managerName =(TextView) view.findViewById(R.id.manager_name);
        noPermission = (RelativeLayout) view.findViewById(R.id.no_permission);
        no_talk = (ImageView) view.findViewById(R.id.no_talk_image);

        pullToRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pull_to_refresh);
        // The label starts with refreshTime as an empty string and is updated on each pull in
        // onRefresh.
        pullToRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel("上次刷新时间:" + refreshTime);
        pullToRefreshScrollView.getLoadingLayoutProxy().setPullLabel("下拉刷新");
        pullToRefreshScrollView.getLoadingLayoutProxy().setLoadingDrawable(activity.getResources().getDrawable(R.drawable.scroll_fresh_icon1));
        pullToRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel("正在加载...");
        pullToRefreshScrollView.getLoadingLayoutProxy().setReleaseLabel("放开以刷新");

        pullToRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Set a listener to be invoked when the list should be refreshed.
        pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // A pull only stamps the current time into the label and ends the refresh
                // animation at once. The network check changes nothing except showing a warning
                // toast when offline.
                refreshTime = TimerHelper.getInstance(activity).setTimeViewdate(System.currentTimeMillis());
                pullToRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel("上次刷新时间:" + refreshTime);
                if (Filestool.isConnect(activity)) {
                    pullToRefreshScrollView.onRefreshComplete();
                } else {
                    Filestool.ShowToast(activity, "网络不可用,请检查您的网络!");
                    pullToRefreshScrollView.onRefreshComplete();
                }
            }
        });

        //用SwipeMenuListView取代ListView
        TalkWithFriends_list = (SwipeMenuListView) view.findViewById(R.id.talkWithFriends_list);
        // Row taps go to OnListItemClickListener, which checks the jd_permission setting before
        // opening a chat.
        TalkWithFriends_list.setOnItemClickListener(new OnListItemClickListener());
        // create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            // Two items are added in order. onMenuItemClick relies on that order: index 0 is the
            // mark-read item and index 1 is the delete item. Each item is 90 dp wide, converted to
            // pixels.
            @Override
            public void create(SwipeMenu menu) {
                // create "open" item
                SwipeMenuItem openItem = new SwipeMenuItem(
                        activity);
                // set item background
                openItem.setBackground(new ColorDrawable(Color.rgb(0xA0,
                        0xD4, 0x63)));
                // set item width
                openItem.setWidth(Filestool.Dip2Px(activity,90));
                // set item title
                openItem.setTitle("标为已读");
                // set item title fontsize
                openItem.setTitleSize(18);
                // set item title font color
                openItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(openItem);

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        activity);
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0x5B,
                        0x56, 0x8D)));
                // set item width
                deleteItem.setWidth(Filestool.Dip2Px(activity,90));
                // set item title
                deleteItem.setTitle("删除");
                // set item title fontsize
                deleteItem.setTitleSize(18);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        // set creator
        TalkWithFriends_list.setMenuCreator(creator);
        // A bounce interpolator animates the swipe menu when it closes.
        TalkWithFriends_list.setCloseInterpolator(new BounceInterpolator());
        TalkWithFriends_list.setOnMenuItemClickListener(this);
        editSearch = (ImageView) view.findViewById(R.id.etSearch);
        editSearch.setOnClickListener(this);
    }

    private void sendRequest() {
        com.galvatro.android53kf.log.Log.d(TAG, "RQST sendRequest()");
        JSONObject jsonObject = new JSONObject();
        String body = null;
        try {
            jsonObject.put("userid", ConfigManger.getInstance(activity).getString("UserId"));
            jsonObject.put("cmd", "RQST");
            body = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MessageManager.sendJsonMessage(body);
    }

    private void initData() {
        // The adapter wraps the static list itself, so later in-place refills appear after
        // notifyDataSetChanged without a new adapter.
        talkFriendAdapter = new TalkFriendAdapter(activity, talkFriendEntities);
        TalkWithFriends_list.setAdapter(talkFriendAdapter);
        // The list sits inside a ScrollView, so it is given an explicit height equal to all its
        // rows; otherwise the ScrollView would show it at a collapsed height.
        setListViewHeight(TalkWithFriends_list);
        managerName.setText(configManger.getString("ManagerName"));
        managerCall.setText(configManger.getString("ManagerCall"));
    }

    public List<TalkFriendEntity> getAllTalkFriendEntity() {
        return talkFriendEntities;
    }

    /**
     * The dialog is created once, but listeners, adapters and the view fields are rebound on every
     * call. Callers invoke this several times per action.
     */
    private DialogSearch getDialogSearch(){
        if (dialogSearch == null){
            dialogSearch = new DialogSearch(activity,R.style.dialog,true);
        }
        // The cancel button clears the query text before dismissing, which fires the text watcher
        // with an empty string and hides the result lists, then sends message 5's counterpart, 6,
        // to Main53kf.
        dialogSearch.getCancelBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogSearch.getSearchEdit().setText("");
                dialogSearch.dismiss();
                Main53kf.getHandle().sendEmptyMessage(6);
            }
        });
        dialogSearch.getMoreContactLayout().setOnClickListener(new CancelClick());
        // Result lists start hidden each time the dialog is fetched; getContactEntities shows them
        // again once a non-empty query arrives.
        listLayout = dialogSearch.getListLayout();
        listLayout.setVisibility(View.GONE);
        contactListView = dialogSearch.getContactListView();
        sContactAdapter = new SearchContactAdapter(activity,contactList,"");
        contactListView.setAdapter(sContactAdapter);
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Reads the field at click time. getContactEntities replaces contactList on
                    // each keystroke, so positions refer to the latest result.
                    StartChatFriendActivity(contactList.get(position));
                }catch (Exception e){
                    Log.e(TAG,"OnListItemClickListener: "+e.toString()) ;
                }
            }
        });
        // The history list first gets a plain TalkFriendAdapter; showSearchTalkHistory swaps in a
        // SearchRecordAdapter when matches exist.
        talkHisListview = dialogSearch.getTalkHisListview();
        talkHisListview.setAdapter(new TalkFriendAdapter(activity,historyList));
        searchEdit = dialogSearch.getSearchEdit();
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke runs the contact filter first and the message search second. That
                // order matters because showSearchTalkHistory decides whether to show "no result"
                // from the contact layout visibility that getContactEntities has just set.
                searchText = s.toString();
                getContactEntities(searchText,dialogSearch);
                showSearchTalkHistory(searchText);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Back clears the query and dismisses the dialog. Returning false lets the dialog's normal
        // key handling run as well.
        dialogSearch.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK ){
                    getDialogSearch().getSearchEdit().setText("");
                    getDialogSearch().dismiss();
                    Main53kf.getHandle().sendEmptyMessage(6);
                }
                return false;
            }
        });
        return dialogSearch;
    }
    private void ShowTalkFriendsItems() {
        // The user id is read on the calling thread before the task starts and is passed twice,
        // once for each side of the UNION.
        myid= ConfigManger.getInstance(activity).getString("UserId");
        new AsyncTask<String, Integer, List<TalkFriendEntity>>() {
            @Override
            protected List<TalkFriendEntity> doInBackground(String... params) {
                // The first half picks partners that received messages from me (sid is me, did is
                // the partner) and the second half picks partners who sent to me. Deleted rows are
                // excluded, partner details come from User and Relation, there is one row per
                // partner, and rows are ordered by time, newest first. The query runs off the main
                // thread.
                List<TalkFriendEntity> entities = dbMethod.SelectSQL("select aa.userid,aa.msg,aa.time,aa.type,bb.nickname,bb.headimg,aa.isleave ," +
                                "bb.companyid ,bb.guest_ip, bb._id ,cc.isStartFriend from (select did as userid,_id,msg,time,type ,isleave from Message m where sid=? and m.isdelete = 0 group by did "+
                                "UNION select sid as userid,_id,msg,time,type,isleave from Message m where did=?  and m.isdelete = 0 group by sid) as aa join User as bb on aa.userid=bb.userid "+
                                "join Relation as cc on aa.userid = cc.userid  group by aa.userid order by aa.time DESC ",
                        new String[]{myid, myid}, new TalkFriendEntity());
                Log.e(TAG, "myid:" + myid);
                return entities;
            }


            protected void onPostExecute(List<TalkFriendEntity> entities) {
                super.onPostExecute(entities);
                // The old adapter's view cache is cleared before the shared list is emptied, so no
                // cached view survives for a row position that will hold a different partner.
                talkFriendAdapter.clearViewMaps();
                talkFriendEntities.clear();
                List<TalkFriendEntity> sortedEntities;
                // A null or empty result becomes an empty list, so sortEntitis only runs when
                // there is at least one row.
                if ( entities == null || entities.size() == 0) {
                    sortedEntities = new ArrayList<>();
                }else {
                    sortedEntities = sortEntitis(entities);
                }
                talkFriendEntities.addAll(sortedEntities);
                com.galvatro.android53kf.utils.Log.v(TAG, "ShowTalkFriendsItems");
                // With rows present, every empty-state view is hidden and a new adapter is bound,
                // and the height is recomputed for the new row count.
                if (talkFriendEntities.size() > 0) {
                    no_talk.setVisibility(View.GONE);
                    noPermission.setVisibility(View.GONE);
                    TalkWithFriends_list.setVisibility(View.VISIBLE);
                    talkFriendAdapter = new TalkFriendAdapter(activity, talkFriendEntities);
                    TalkWithFriends_list.setAdapter(talkFriendAdapter);
                    pullToRefreshScrollView.setVisibility(View.VISIBLE);
                    setListViewHeight(TalkWithFriends_list);
                }else {
                    // With no rows, a jd_permission value of "1" shows the no-permission panel and
                    // hides the refresh area. Any other value shows the empty-conversation image
                    // inside the refresh area.
                    if ("1".equals(configManger.getString("jd_permission"))&&!"admin".equals(configManger.getString("jd_permission"))) {
                        if ("1".equals(configManger.getString("jd_permission"))) {
                            pullToRefreshScrollView.setVisibility(View.GONE);
                            noPermission.setVisibility(View.VISIBLE);
                            pullToRefreshScrollView.setVisibility(View.GONE);
                            no_talk.setVisibility(View.GONE);
                            TalkWithFriends_list.setVisibility(View.GONE);
                        }
                    }else {
                        noPermission.setVisibility(View.GONE);
                        no_talk.setVisibility(View.VISIBLE);
                        TalkWithFriends_list.setVisibility(View.GONE);
                        pullToRefreshScrollView.setVisibility(View.VISIBLE);
                    }

                }
            }
        }.execute("");
    }

    @Override
    public void onResume() {
        super.onResume();
            // The adapter is bound again and refreshed each time the fragment resumes. This needs
            // talkFriendAdapter to be set, which initData does during onActivityCreated, before
            // the first onResume.
            TalkWithFriends_list.setAdapter(talkFriendAdapter);
        talkFriendAdapter.notifyDataSetChanged();
    }

    /**
     * Partners with unread messages come first, then the rest. Each group keeps the incoming
     * (newest-first) order. iconList is local and never filled, so every entity lands in behind and
     * front stays empty. Example: A(read), B(2 unread), C(read), D(1 unread) becomes B, D, A, C.
     */
    private List<TalkFriendEntity> sortEntitis(List<TalkFriendEntity> entitis){
        ArrayList<String> iconList = new ArrayList<>();
        Map<String,Integer> notreadMap = new HashMap<>();
        // One unread-count query is made per partner. Only partners with a count above zero get a
        // key in notreadMap, so key presence alone marks a partner as unread.
        for(int i = 0 ;i <entitis.size();i++){
            int num = SqlDbMethod.getInstance(activity.getApplicationContext()).selectNotReadMessageNum(entitis.get(i).getUserid(),configManger.getString("UserId"));
            if(num > 0){
                notreadMap.put(entitis.get(i).getUserid(),num);
            }
        }
        List<TalkFriendEntity> all = new ArrayList<>();
        List<TalkFriendEntity> front = new ArrayList<>();
        List<TalkFriendEntity> behind = new ArrayList<>();
        List<TalkFriendEntity> unreadfront = new ArrayList<>();
        List<TalkFriendEntity> readfront = new ArrayList<>();
        List<TalkFriendEntity> finalfront = new ArrayList<>();
        List<TalkFriendEntity> unreadbehind = new ArrayList<>();
        List<TalkFriendEntity> readbehind = new ArrayList<>();
        List<TalkFriendEntity> finalbehind = new ArrayList<>();
        // Each entity is checked against iconList in incoming order, so both groups keep that
        // order.
        for(int i = 0;i<entitis.size();i++){
            TalkFriendEntity entity = entitis.get(i);
            if(iconList.contains(entity.getUserid())){
                front.add(entity);
            }else {
                behind.add(entity);
            }
        }
        // The same unread-then-read split is applied to each group, with unread partners checked
        // by whether their user id is a key in notreadMap.
        for(TalkFriendEntity enFriendEntity:front){
            if(notreadMap.containsKey(enFriendEntity.getUserid())){
                unreadfront.add(enFriendEntity);
            }else {
                readfront.add(enFriendEntity);
            }

        }
        finalfront.addAll(unreadfront);
        finalfront.addAll(readfront);


        for(TalkFriendEntity enFriendEntity:behind){
            if(notreadMap.containsKey(enFriendEntity.getUserid())){
                unreadbehind.add(enFriendEntity);
            }else {
                readbehind.add(enFriendEntity);
            }

        }
        finalbehind.addAll(unreadbehind);
        finalbehind.addAll(readbehind);

        // The result contains every input entity exactly once: the front group first, then the
        // behind group.
        all.addAll(finalfront);
        all.addAll(finalbehind);
        return all;
    }
    // 进入聊天界面
    private void StartChatFriendActivity(TalkFriendEntity entity) throws JSONException {
        // Marking read comes first, so that UiUpdataNumTotal recounts unread messages without this
        // partner's messages.
        setUserMessageAllRead(entity.getUserid(), configManger.getString("UserId"));
        if (Main53kf.getMain53Activity() != null) {
            Main53kf.getMain53Activity().UiUpdataNumTotal();
        }
        String guest_id = entity.getUserid();
        // The value stored under the partner's id is reduced to a bare comma list, for example
        // "[a, b]" becomes "a,b". When it is non-empty, it is sent through
        // MessageManager.getCLMbody and then reset to "", so the same value is sent only once.
        String tdstring = ConfigManger.getInstance(activity).getString(guest_id).replace("[", "").replace("]", "").replace(", ", ",");

        if (!TextUtils.isEmpty(tdstring)) {
            MessageManager.sendJsonMessage(MessageManager.getCLMbody(activity, tdstring));
            ConfigManger.getInstance(activity).setString(guest_id, "");
        }

        // 跳转
        Intent intent = new Intent(activity, ChatFriend.class);
        intent.putExtra("userid", entity.getUserid());
        intent.putExtra("nickname", entity.getNickname());
        intent.putExtra("companyid", entity.getCompanyid());
        intent.putExtra("guest_ip", entity.getGuest_ip());
        intent.putExtra("unread_num",Main53kf.getMain53Activity().getUnreadNum());
        // isLeave is 2 for partners in leaveList and 0 for everyone else.
        if (leaveList.contains(entity.getUserid())) {
            intent.putExtra("isLeave", 2);
        } else {
            intent.putExtra("isLeave", 0);
        }
        activity.startActivity(intent);
    }

    // 进入聊天历史界面
    private void HistoryChatFriendActivity(TalkFriendEntity entity) throws JSONException {
        setUserMessageAllRead(entity.getUserid(), configManger.getString("UserId"));
        if (Main53kf.getMain53Activity() != null) {
            Main53kf.getMain53Activity().UiUpdataNumTotal();
        }
        String guest_id = entity.getUserid();
        String tdstring = ConfigManger.getInstance(activity).getString(guest_id).replace("[", "").replace("]", "").replace(", ", ",");

        if (!TextUtils.isEmpty(tdstring)) {

            MessageManager.sendJsonMessage(MessageManager.getCLMbody(activity, tdstring));
        }
        // This matches StartChatFriendActivity, except that the stored value is cleared in a
        // separate step, and only when it was non-empty.
        if (!tdstring.isEmpty()) {
            ConfigManger.getInstance(activity).setString(guest_id, "");
        }

        // 跳转
        Intent intent = new Intent(activity, ChatFriend.class);
        // Search "1" and Search_Msg, the matched message row's _id from showSearchTalkHistory, are
        // extras that StartChatFriendActivity does not send; ChatFriend reads them to open at that
        // message.
        intent.putExtra("Search", "1");
        intent.putExtra("Search_Msg", entity.get_id());
        intent.putExtra("guest_ip", entity.getGuest_ip());
        intent.putExtra("userid", entity.getUserid());
        intent.putExtra("nickname", entity.getNickname());
        intent.putExtra("companyid", entity.getCompanyid());
        intent.putExtra("unread_num",Main53kf.getMain53Activity().getUnreadNum());
        if (leaveList.contains(entity.getUserid())) {
            intent.putExtra("isLeave", 2);
        } else {
            intent.putExtra("isLeave", 0);
        }
        activity.startActivity(intent);
    }

    // 更改消息为已读
    private void setUserMessageAllRead(String id, String userid) {
        // The notification id is the partner's numeric user id narrowed to an int, so partner
        // "12345" cancels notification 12345. An id that is not a number makes Long.valueOf throw
        // NumberFormatException before the update runs.
        Notification53Manager.getInstance(activity).cancel(Long.valueOf(id).intValue());
        // Only messages sent by the partner to this user (sid is the partner, did is me) that are
        // still unread are changed; messages in the other direction are left alone.
        dbMethod.execSQL("update Message set isread = '1' where sid=? and did = ? and isread ='0'", new String[]{id, userid});
    }

    class TcpNickNameCallback implements Tcp53MinaIoDisposeHandler.CallBackTcpLinstener {
        @Override
        public void handleCallBack(int Handler_CMD, Object message) {
            switch (Handler_CMD) {

                // After a successful nickname update, the list is reloaded so that the new name
                // appears on the row.
                case 105037://修改联系人姓名
                    if ("".equals(newName) || "".equals(vistorId))
                        return;
                    boolean b = dbMethod.execSQL("update User set nickname = ? where userid =?", new String[]{newName, vistorId});
                    if (b) {
                        Filestool.ShowToast(activity, "修改成功");
                        ShowTalkFriendsItems();
                    } else {
                        Filestool.ShowToast(activity, "修改失败");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            // Any exception while handling a message is logged and swallowed. Returning false lets
            // the Handler's own handleMessage also run for the same message.
            switch (msg.what) {
                case Tab_Talk:
                    ShowTalkFriendsItems();
                    break;
                case Talk_Menu:
                    if (!getClearChatRecordDialog().isShowing()) {
                        getClearChatRecordDialog().show();
                    }
                    break;
                default:
                    break;
            }
        }catch (Exception e){
            Log.e(TAG,"handleMessage "+e.toString());
        }
        return false;
    }

    @Override
    public void onMenuItemClick(int position, SwipeMenu menu, int index) {
        // The swipe position indexes the static list, which matches the rows of the bound adapter.
        TalkFriendEntity entity = talkFriendEntities.get(position);
        switch (index) {
            case 0:// 设为已读
                setUserMessageAllRead(entity.getUserid(), configManger.getString("UserId"));
                if (Main53kf.getMain53Activity() != null) {
                    Main53kf.getMain53Activity().UiUpdataNumTotal();
                }
                ShowTalkFriendsItems();
                break;
            case 1:// 删除消息
                String guestid = entity.getUserid();
                String userid = configManger.getString("UserId");
                // Deletes the stored messages between this user and the partner. The row is
                // removed from the list only when the delete reports success.
                boolean status = SqlDbMessage.getInstance(activity).delete_message_by_two_id(userid, guestid);
                if (status) {
                    Filestool.ShowToast(activity, "删除成功");
                    talkFriendEntities.remove(entity);
                } else {
                    Filestool.ShowToast(activity, "删除失败,请重试");
                    // On failure, break leaves the list, the views and the unread total unchanged.
                    break;
                }

                // After a delete the list is rebound directly instead of reloaded from the
                // database. The empty state here shows only the no-talk image and does not check
                // permissions.
                if (talkFriendEntities.size() > 0) {
                    no_talk.setVisibility(View.GONE);
                    TalkWithFriends_list.setVisibility(View.VISIBLE);
                    talkFriendAdapter = new TalkFriendAdapter(activity, talkFriendEntities);
                    TalkWithFriends_list.setAdapter(talkFriendAdapter);
                    setListViewHeight(TalkWithFriends_list);
                } else {
                    no_talk.setVisibility(View.VISIBLE);
                    TalkWithFriends_list.setVisibility(View.GONE);
                }
                if (Main53kf.getMain53Activity() != null) {
                    Main53kf.getMain53Activity().UiUpdataNumTotal();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_call:
                // ACTION_DIAL opens the dialer with the manager's number filled in but does not
                // place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + configManger.getString("ManagerCall")));
                activity.startActivity(intent);
                break;
            case R.id.etSearch:
            case R.id.head_layout :
                // Sends message 5 to Main53kf before showing the search dialog. The keyboard is
                // opened 100 ms later, after the dialog has had time to show.
                Main53kf.getHandle().sendEmptyMessage(5);
                if (!getDialogSearch().isShowing()){
                    getDialogSearch().show();
                    openKeyboard(new Handler(), 100);
                }
                break;
            case R.id.dialog_btn01:
                if (getClearChatRecordDialog().isShowing()) {
                    getClearChatRecordDialog().dismiss();
                }
                break;
            // btn02 is the confirm button of the clear-records dialog. It dismisses the dialog,
            // then starts clearing; btn01 only dismisses.
            case R.id.dialog_btn02:
                if (getClearChatRecordDialog().isShowing()) {
                    getClearChatRecordDialog().dismiss();
                }
                clearRecord();
                break;
            default:
                break;
        }
    }
    private DialogNotice getClearChatRecordDialog() {
        if (ClearChatDialog == null) {
            // Built once. Its two buttons route back to this class's onClick through the
            // dialog_btn01 and dialog_btn02 cases.
            ClearChatDialog = new DialogNotice(activity, R.style.DialogWithTwoBtn, 100, true);
            ClearChatDialog.setTitlText("清空聊天记录");
            ClearChatDialog.setContentText("是否确认清空聊天记录？\n" +
                    "确认将清空所有好友聊天记录，且无法找回哟!");
            ClearChatDialog.getBtn02().setText("确认");
            ClearChatDialog.getBtn01().setText("取消");
            ClearChatDialog.getBtn02().setOnClickListener(this);
            ClearChatDialog.getBtn01().setOnClickListener(this);
        }
        return ClearChatDialog;
    }

    /**
     * Progress dialog built once on first use and shown while clearRecord works.
     */
    private DialogBychuanshao getDialogProgress() {
        if (cleardialogBychuanshao == null) {
            cleardialogBychuanshao = new DialogBychuanshao(activity, R.style.CustomProgressDialog, 1, false);
        }
        return cleardialogBychuanshao;

    }

    private class GetDataTask extends AsyncTask<Void, Void, List<TalkFriendEntity>> {

        @Override
        protected List<TalkFriendEntity> doInBackground(Void... params) {
            List<TalkFriendEntity> entities = null;
            try {
                sendRequest();
                entities = talkFriendEntities;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return entities;
        }


        @Override
        protected void onPostExecute(List<TalkFriendEntity> result) {
            talkFriendAdapter.notifyDataSetChanged();
            pullToRefreshScrollView.onRefreshComplete();
            super.onPostExecute(result);
        }
    }

    //	清空聊天记录
    private void clearRecord() {
        // Shows the progress dialog, deletes all of this user's message records off the main
        // thread, then hides the progress dialog and reloads the list. doInBackground yields 1
        // once the delete call returns, and that value selects the success branch.
        new AsyncTask<Boolean, Integer, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (!getDialogProgress().isShowing()) {
                    getDialogProgress().show();
                }
            }

            @Override
            protected Integer doInBackground(Boolean... params) {
                String userid = configManger.getString("UserId");
                SqlDbMessage.getInstance(activity).delete_message_by_guestid(userid);
                return 1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (getDialogProgress().isShowing()) {
                    getDialogProgress().dismiss();
                }
                switch (result) {
                    case 1:
                        if (Main53kf.getMain53Activity() != null) {
                            Main53kf.getMain53Activity().UiUpdataNumTotal();
                        }
                        ShowTalkFriendsItems();
                        Filestool.ShowToast(activity, "完成聊天记录清空");
                        break;
                    default:
                        Filestool.ShowToast(activity, "未完成聊天记录清空");
                        break;
                }
            }
        }.execute(true);

    }
    /*Search*/
    public void getContactEntities(String s,DialogSearch dialog) {
        // Matches the query against the loaded conversation rows instead of the database, so only
        // partners already in the list can be found.
        List<TalkFriendEntity> listtalk = new ArrayList<>();
        // Replaced before any check, so for an empty query the contact click listener sees an
        // empty list.
        contactList = new ArrayList<>();
        List<TalkFriendEntity> talkList = getAllTalkFriendEntity();
        // An empty query hides both the result lists and the no-result panel.
        if (s.length() ==0 ){
            listLayout.setVisibility(View.GONE);
            if (dialog.getNo_result_layout().getVisibility() == View.VISIBLE){
                dialog.getNo_result_layout().setVisibility(View.GONE);
            }
        }else {
            if (dialog.getNo_result_layout().getVisibility()==View.VISIBLE){
                dialog.getNo_result_layout().setVisibility(View.GONE);
            }
            for (int i = 0;i<talkList.size();i++){
                TalkFriendEntity entity = talkList.get(i);
                String name = entity.getNickname();
                String userid = entity.getUserid();
                // The search key is the nickname with the user id appended unless the nickname
                // already contains it. For example, nickname "Anna" and id "1024" give "Anna1024",
                // which the query "a10" matches; String.contains is case-sensitive.
                if(!name.contains(userid)){
                    name = name + userid;
                }
                if (name.contains(s)){
                    listtalk.add(entity);
                }
            }

            // ListView.GONE is the same constant as View.GONE, inherited from View.
            if (ListView.GONE== listLayout.getVisibility()){
                listLayout.setVisibility(View.VISIBLE);
            }
            contactList = listtalk;

            // The contact section is hidden when nothing matches; showSearchTalkHistory then reads
            // this visibility to decide whether to show the no-result panel.
            if (contactList.size()==0){
                dialogSearch.getContact_list_layout().setVisibility(View.GONE);
            }else {
                dialogSearch.getContact_list_layout().setVisibility(View.VISIBLE);
                // Only the first three matches are shown, with a "more" toggle; subList is a view
                // backed by contactList.
                if (contactList.size()> 3){

                    dialog.getMoreContactLayout().setVisibility(View.VISIBLE);
                    dialog.getDown_icon().setImageResource(R.drawable.down_icon);
                    dialog.getCheckAccount().setText("查看更多联系人");
                    isExpand = false;
                    listtalk = contactList.subList(0,3);
                }else {
                    dialog.getMoreContactLayout().setVisibility(View.GONE);
                }
                // Passes the query to the adapter along with the rows, and recomputes the height
                // because this list also sits inside the dialog's ScrollView.
                sContactAdapter = new SearchContactAdapter(activity,listtalk,s);
                contactListView.setAdapter(sContactAdapter);
                setListViewHeight(contactListView);
            }



        }
    }

    public void showSearchTalkHistory(String s){
        // A final copy of the query, for the click listener below to put in the "target" extra.
        final String target = s;
        historyList = new ArrayList<>();
        String userid = configManger.getString("UserId");
        // Searches messages received by this user (did is me) whose text contains the query,
        // limited to non-deleted rows with type 1 and isleave 0. Rows are grouped by sender, with
        // a match count per sender. An empty query gives the pattern "%%", which matches every
        // non-null text.
        List<SearchHistoryEntity> searchList = dbMethod.SelectSQL("select count(*) as count,aa._id,aa.sid,aa.msg,aa.time,aa.isleave,bb.nickname,bb.headimg,bb.companyid,bb.guest_ip from Message aa left join User as bb on aa.sid = bb.userid where aa.msg like ? and aa.did = ? and aa.isdelete = 0 and aa.type = 1 and aa.isleave = 0 group by aa.sid",
                new String[]{"%" + s + "%",userid},new SearchHistoryEntity());
        // With no hits, the history section is hidden, and the no-result panel appears only if the
        // contact section is hidden too.
        if (searchList == null || searchList.size() == 0){
            dialogSearch.getHistory_record_layout().setVisibility(View.GONE);
            if (View.GONE == dialogSearch.getContact_list_layout().getVisibility()){
                dialogSearch.getNo_result_layout().setVisibility(View.VISIBLE);
            }
        }else {
            dialogSearch.getHistory_record_layout().setVisibility(View.VISIBLE);
            for (int i = 0 ; i< searchList.size(); i++){
                TalkFriendEntity taFriendEntity = new TalkFriendEntity();
                taFriendEntity.setCompanyid(searchList.get(i).getCompanyid());
                taFriendEntity.setGuest_ip(searchList.get(i).getGuest_ip());
                taFriendEntity.setHeadimg(searchList.get(i).getHeadimg());
                int count = searchList.get(i).getCount();
                // A sender with several hits shows a "N related records" summary instead of the
                // text, for example "3条相关记录" for three; a single hit shows the matching message
                // itself.
                if (count > 1){
                    taFriendEntity.setMsg( count+"条相关记录");
                }else{
                    taFriendEntity.setMsg(searchList.get(i).getMsg());
                }
                taFriendEntity.setIsleave(0);
                taFriendEntity.setIsStartFriend(0);
                taFriendEntity.setNickname(searchList.get(i).getNickname());
                // The match count is kept in the notread field so the click handler can tell
                // single hits from multiple ones.
                taFriendEntity.setNotread(count);
                taFriendEntity.set_id(searchList.get(i).get_id());
                taFriendEntity.setUserid(searchList.get(i).getSid());
                taFriendEntity.setType("1");
                taFriendEntity.setTime(searchList.get(i).getTime());
                historyList.add(taFriendEntity);

            }
            SearchRecordAdapter searchRecordAdapter = new SearchRecordAdapter(activity,historyList,s);
            talkHisListview.setAdapter(searchRecordAdapter);
            setListViewHeight(talkHisListview);
            // Reads historyList at click time, which this method replaced, so positions match the
            // adapter just bound.
            talkHisListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    TalkFriendEntity entity = historyList.get(position);
                    String name = entity.getNickname();
                    String sid = entity.getUserid();
                    int count = entity.getNotread();
                    // Several hits open SearchHistoryTalkActivity with the count, name, query and
                    // sender id. A single hit opens ChatFriend at that message through
                    // HistoryChatFriendActivity.
                    if (count >1){
                        Intent intent = new Intent();
                        intent.putExtra("count",count);
                        intent.putExtra("name",name);
                        intent.putExtra("target",target);
                        intent.putExtra("userid",sid);
                        intent.setClass(activity,SearchHistoryTalkActivity.class);
                        startActivity(intent);
                    }else {
                        try {
                            HistoryChatFriendActivity(entity);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

    }
    /**
     * setListViewHeightBasedOnChildren
     */
    public void setListViewHeight(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        // With no adapter the height is left unchanged.
        if (listAdapter != null) {
            int totalHeight = 0;
            int len = listAdapter.getCount();
            for (int i = 0; i < len; i++) {// listAdapter.getCount()返回数据项的数目
                // Each row is built fresh and measured with spec 0 in both directions, meaning
                // unspecified, so it reports its natural height.
                View listItem = listAdapter.getView(i, null, listView);
                listItem.measure(0, 0); // 计算子项View 的宽高
                totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
            }

            // The height is the sum of the row heights plus one divider between each pair of rows.
            // For example, 4 rows of 60 px with a 1 px divider give 240 + 3 = 243 px.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // listView.getDividerHeight()获取子项间分隔符占用的高度
            // params.height最后得到整个ListView完整显示需要的高度
            params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);
            listView.setLayoutParams(params);
        }
    }


    /**
     * 打开软键盘
     */
    private void openKeyboard(Handler mHandler, int delayMillis) {
        // The delay is posted on the Handler passed in, so callers pick the thread and the delay
        // in milliseconds.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput switches the keyboard's current state, so it opens the keyboard
                // only when the keyboard is hidden.
                imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
            }
        }, delayMillis);

    }

    /**
     * Used only for the conversation list. The switch on the parent's id ignores clicks from any
     * other list.
     */
    class OnListItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (parent.getId()) {
                case R.id.talkWithFriends_list:
                    try {
                        // A jd_permission value of "1" blocks opening a chat and shows a toast
                        // saying no reception permission. Otherwise the tapped row opens
                        // ChatFriend, and any exception is logged.
                        if ("1".equals(configManger.getString("jd_permission"))){
                            Toast.makeText(getContext(),"你没有接待权限，请联系管理员开通",Toast.LENGTH_LONG).show();
                        }else {
                            StartChatFriendActivity(talkFriendEntities.get(position));
                        }


                    }catch (Exception e){
                        Log.e(TAG,"OnListItemClickListener: "+e.toString()) ;
                    }
                    break;
            }
        }
    }

    /**
     * Handles the dialog's cancel view and the "more contacts" toggle, which getDialogSearch
     * assigns as this class's click target.
     */
    class CancelClick implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                // Dismisses first, then clears the query text; clearing fires the text watcher,
                // which resets the result sections for next time.
                case R.id.search_cancel_view:
                    getDialogSearch().dismiss();
                    getDialogSearch().getSearchEdit().setText("");
                    break;
                // A new empty list is the fallback, so collapsing with three or fewer matches
                // binds an empty adapter.
                case R.id.more_contact:
                    List<TalkFriendEntity> listtalk = new ArrayList<>();
                    // The "more" layout is only visible when there are more than three matches.
                    // Expanding shows all of contactList; collapsing shows the first three.
                    if (!isExpand){
                        dialogSearch.getCheckAccount().setText("收起更多联系人");
                        dialogSearch.getDown_icon().setImageResource(R.drawable.up_icon);
                        sContactAdapter = new SearchContactAdapter(activity,contactList,searchText);
                        contactListView.setAdapter(sContactAdapter);
                        setListViewHeight(contactListView);
                        isExpand=true;
                    }else {
                        // Collapsing goes back to a view over the first three matches of the
                        // current contactList and resets the label, the icon and isExpand.
                        if (contactList.size()>3 ){
                            listtalk = contactList.subList(0,3);
                        }
                        dialogSearch.getCheckAccount().setText("查看更多联系人");
                        dialogSearch.getDown_icon().setImageResource(R.drawable.down_icon);
                        sContactAdapter = new SearchContactAdapter(activity,listtalk,searchText);
                        contactListView.setAdapter(sContactAdapter);
                        setListViewHeight(contactListView);
                        isExpand = false;
                    }

                    break;
                default:
                    break;

            }
        }
    }

}
