/*
 * Keeps an on-screen list of the web visitors now browsing, fed by a TCP handler callback and by
 * this fragment's own static Handler. A full visitor-list (ACL) reply is written to the
 * VisitorJson SQLite table on a background thread, which then posts refreshUI so listData is
 * reloaded from that table on the handler's thread. Single-visitor ACC messages insert rows and
 * LEV messages delete one by khid, each reading the table back afterwards. Every redraw goes
 * through sortByTime, which picks the no-permission panel, the empty image or the list from the
 * "webvistorcheck_permission" config value. Select-all, invite and force actions change the
 * VistorsEntity objects inside listData and send IVT messages through MessageManager.
 */
package com.galvatro.android53kf.activity.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.kf.visitors.activity.ShowViestorsInfoActivity;
import com.kf.visitors.adapter.VistorRecycleAdapter;
import com.kf.visitors.entity.VistorsEntity;
import com.kf.visitors.entity.VistorsTestEntity;
import com.kf.visitors.service.Tcp53AccMinaIoDisposeHandler;
import com.orhanobut.logger.Logger;
import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.Entities.User;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.SqlliteDB.SqlDbOpenHelper;
import com.galvatro.android53kf.SqlliteDB.SqlDbVistorJson;
import com.galvatro.android53kf.Tcp53Service.MessageManager;
import com.galvatro.android53kf.activity.main.Main53kf;
import com.galvatro.android53kf.revision.pulltorefersh.LayoutAdder;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Constants;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.utils.Log;
import com.galvatro.android53kf.widget.WrapContentLinearLayoutManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own Handler.Callback, so every message posted to the static handler from outside,
 * such as the select-all code 1, StatusChange or the per-row invite and info codes, is dispatched
 * to handleMessage on the handler's looper.
 */
public class fragmentMain_vistors extends Fragment implements Handler.Callback,View.OnClickListener,AdapterView.OnItemClickListener{

    private static final String TAG = "fragmentMain_vistors";
    private XRecyclerView recyclerView;
    /**
     * Rebuilt in onClick from the checked entries of listData; only its size is used there, to
     * decide whether the batch send runs or a toast is shown.
     */
    private List<VistorsEntity> currentData;//当前listview中显示的数据
    private VistorRecycleAdapter vistorRecycleAdapter;
    /**
     * Created once in findView and handed to VistorRecycleAdapter, then only cleared and refilled
     * in place, so the adapter, rowEntity's position lookups and the selection loops all work on
     * this same list object.
     */
    private List<VistorsEntity> listData;//获取到的正在浏览中的访客列表
    private RelativeLayout noPermission;
    private List<VistorsEntity> selectedList;
    private TextView managerName;
    private TextView invite;
    private TextView force;
    private LinearLayout button_list;
    private ImageView call;
    private TextView managerCall;
    private Dialog loadDialog;
    private List<VistorsTestEntity> listdatas;
    private LinearLayout linearLayout;
    private LinearLayout innerLayout;
    private TabHost tabHost;
    private TabWidget tabs;
    private ImageView no_vistor;
    private String tabTag = Constants.vistors_tabTag[0];
    private StringBuffer stringBuffer;
    /**
     * Public what codes for the static handler: StatusChange, forceToTalk, inviteToTalk and
     * vistorInfo are handled in handleMessage, and refreshUI is posted by the database-writing
     * runnable once an ACL reply has been stored.
     */
    public static final int registerFunction = 1002001;
    public static final int StatusChange = 101;
    public static final int forceToTalk = 102;
    public static final int inviteToTalk = 103;
    public static final int vistorInfo = 104;
    public static final int refreshUI = 106;

    private Activity activity;
    private SqlDbMethod dbMethod;
    private View view;
    /**
     * Posted by accTimerTask every 30 seconds; handleMessage answers it by reloading the list from
     * the database, the same as refreshUI.
     */
    private final static int TIMERACL = 105;
    /**
     * Row count of the last ACL reply; above 50 it starts the 30-second reload timer.
     */
    private int vistorsLen = 0;
    /**
     * Starts true so the first onResume sends an ACL request; onResume clears it, and message 0
     * and a permitted pull-to-refresh (message 6) set it again before requesting.
     */
    private boolean isLoad = true;
    /**
     * Recorded by sortByTime and passed back into it on every reload; sortByTime stores it but
     * does not reorder listData.
     */
    private int sortType = 0; //default creat order
    /**
     * Selection-mode flag: message 1 toggles it, sortByTime turns it off when new data is shown
     * while it is on, sendMoreInvite flips it after a batch send, and onItemClick only toggles
     * rows while it is true.
     */
    private boolean isAllChecked = false;
    private String permission = "";
    private String qzdh_permission = "";
    private String yqdh_permission = "";
    private String refreshTime = "";
    private ConfigManger configManger;
    /**
     * Counts ACL resends after a login failure; it is never reset, so each fragment instance
     * retries at most once.
     */
    private int index = 0;
    private long time = 0;
    /**
     * Created at most once, when more than 50 visitors are reported, because both creation sites
     * check it for null first; cancelled in onDestroy.
     */
    private Timer accTimer;
    private long accComeTime = 0;
    /**
     * Number of extra pages already appended by load-more; refreshVistor resets it to 0 so the
     * next load-more starts again at offset 50.
     */
    int times = 0;

    private ImageView no_vistor_layout;
    private LayoutAdder layoutAdder;
    private Tcp53AccMinaIoDisposeHandler tcp53AccMinaIoDisposeHandler;
    private int buffercount = 0;

    /**
     * Reads the row count of the visitor table and posts it to Main53kf's handler as msg.obj with
     * what 0.
     */
    private void setFragmentTitle(){
        int count = SqlDbVistorJson.getInstance(getContext()).getCount();
        Main53kf.getHandle().sendMessage(Message.obtain(null,0,count));
    }

    /**
     * Static and replaced in every onCreate, so messages from other classes reach whichever
     * instance was created last; it is null until the first onCreate.
     */
    private static Handler handler;

    public static Handler getHandler() {
        return handler;
    }

    /**
     * Maps the TCP handler's command codes to the same change methods handleMessage uses for those
     * codes, so data arriving either way is processed identically.
     */
    class TcpMinaIoCallBack implements Tcp53AccMinaIoDisposeHandler.CallBackTcpLinstener{

        @Override
        public void handleCallBack(int handlerCmd, Object message) {
            switch (handlerCmd) {
                // A login failure clears the isLgi flag and sends one more ACL request; index
                // stops any further retries.
                case Tcp53AccMinaIoDisposeHandler.Handler_LGI:   //登录失败
                    ConfigManger.getInstance(activity).setBool("isLgi",false);
                    if(index<1){
                        getTcpACL(isLoad);
                        index++;
                    }
                    break;
                case Tcp53AccMinaIoDisposeHandler.Handler_ACL:  //ACL
                    // After the reply is parsed, a dialog that is showing is dismissed; the null
                    // check makes this a no-op when no dialog exists.
                    changeVistorsData(message.toString());
                    if(loadDialog != null && loadDialog.isShowing()){
                        loadDialog.dismiss();
                    }
                    break;
                case Tcp53AccMinaIoDisposeHandler.Handler_ACC:
                    // ACC carries newly arrived visitors and LEV a visitor who left; both update
                    // the database and read the list back from it.
                    changeACCData(message.toString());
                    break;
                case Tcp53AccMinaIoDisposeHandler.Handler_LEV:
                    changeLEVData(message.toString());
                    break;
            }
        }
    }
    private JSONArray jsonArray;



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.logD(TAG,"onCreate");
        // Both singletons are fetched once; configManger is reused for most config reads in this
        // class.
        dbMethod=SqlDbMethod.getInstance(activity);
        configManger = ConfigManger.getInstance(activity);
        // Created before any view exists; findView in onActivityCreated must have run before
        // messages that touch recyclerView or the layouts are handled.
        handler = new Handler(this);
        // The TCP handler is built on the application context and given a new callback instance,
        // which routes its replies into this fragment.
        tcp53AccMinaIoDisposeHandler = new Tcp53AccMinaIoDisposeHandler(activity.getApplicationContext());
        tcp53AccMinaIoDisposeHandler.setCallBackTcpLinstener(new fragmentMain_vistors.TcpMinaIoCallBack());
        ConfigManger.getInstance(activity).getString("webvistorcheck_permission");
    }

    /**
     * Attaches a fresh callback only when the TCP handler currently has none, so calling this
     * while a listener is set leaves that listener in place.
     */
    public void registerCallBackFunction(){
        /**
         * 用于再次注册回调类的函数.当然前提是必须没有被注销的条件下
         */
        if(tcp53AccMinaIoDisposeHandler!=null && tcp53AccMinaIoDisposeHandler.getCallBackTcpLinstener()==null){
            tcp53AccMinaIoDisposeHandler.setCallBackTcpLinstener(new fragmentMain_vistors.TcpMinaIoCallBack());
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in the view field because findView looks up every child
        // through it.
        view = inflater.inflate(R.layout.fragment_new_vistor_rebuild, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // findView must run first because initData writes into managerName, managerCall and call,
        // which findView assigns.
        findView();
        initData();
    }

    private void initData() {

/**
 * 初始化客户经理的相关信息
 */
        managerName.setText(configManger.getString("ManagerName"));
        managerCall.setText(configManger.getString("ManagerCall"));
        // Taps on the phone icon reach onClick, which opens the dialer with the stored ManagerCall
        // number.
        call.setOnClickListener(this);
    }

    private void findView() {
        call = (ImageView) view.findViewById(R.id.iv_call); //客服经理电话
        managerCall = (TextView)view.findViewById(R.id.manager_num);
        managerName = (TextView) view.findViewById(R.id.manager_name);
        // The lists are created here, so listData is null until onActivityCreated; getListSize
        // guards for that case.
        listData = new ArrayList<VistorsEntity>();
        currentData = new ArrayList<VistorsEntity>();
        recyclerView = (XRecyclerView) view.findViewById(R.id.vistor_xrecycle_view);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(activity, LinearLayoutManager.VERTICAL,false);
        // Children are returned to the recycled-view pool when the RecyclerView is detached from
        // its window.
        layoutManager.setRecycleChildrenOnDetach(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLoadingMoreProgressStyle(22);
        recyclerView.setArrowImageView(R.drawable.iconfont_downgrey);
        // The adapter receives listData itself, so later changes to that list show up after a
        // notify call.
        vistorRecycleAdapter =new VistorRecycleAdapter(activity,listData);
        recyclerView.setAdapter(vistorRecycleAdapter);
        recyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {

            @Override
            public void onRefresh() {
                // While this flag is true accTimerTask skips posting TIMERACL, so a timer reload
                // cannot interleave with a pending pull; messages 5 and 6 clear it.
                isLoading = true;
                String vistorCheckPermission = ConfigManger.getInstance(activity).getString("webvistorcheck_permission");
                // Only the values "admin" and "1" count as permission, the same test used in
                // onResume and sortByTime.
                if(vistorCheckPermission.equals("admin") || vistorCheckPermission.equals("1")){
                    // After a one-second delay, message 6 sends a new ACL request and ends the
                    // pull animation; without permission message 5 shows a toast and ends it
                    // instead.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(6);
                        }
                    }, 1000);
                }else{
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(5);
                        }
                    }, 1000);
                }
            }


            @Override
            public void onLoadMore() {
                isLoading = true;
                // The delayed load runs on a Handler bound to the looper of the thread that called
                // onLoadMore, one second after the pull.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        List<VistorsEntity> list=new ArrayList<>();
                        // Rows are read 50 at a time from offset times*50; for example, times 2
                        // covers rows 100 to 149. The first 50 are already shown.
                        times++;
                        list=SqlDbVistorJson.getInstance(getContext()).getLimitVistorListMore(50,times*50);
                        // Rows are appended, so earlier pages stay and listData grows by at most
                        // 50 per load; sortByTime then rebinds the adapter.
                        listData.addAll(list);
                        recycleviewIsRefresh = true;
                        sortByTime(sortType);  //会在adpater里面控制加载的像
                        recycleviewIsRefresh = false;
                        // Hides the load-more footer, and clearing isLoading lets the 30-second
                        // timer post reloads again.
                        recyclerView.loadMoreComplete();
                        isLoading = false;
                    }
                }, 1000);
            }
        });
        invite = (TextView) view.findViewById(R.id.invite_btn);
        invite.setOnClickListener(this);
        force = (TextView) view.findViewById(R.id.force_btn);
        force.setOnClickListener(this);
        button_list = (LinearLayout) view.findViewById(R.id.button_list);
        no_vistor_layout = (ImageView) view.findViewById(R.id.no_vistor);
        // Panel shown instead of the list when the visitor-view permission is missing.
        noPermission = (RelativeLayout)view.findViewById(R.id.no_permission);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops the Timer's background thread, so no further TIMERACL messages are
        // posted for this fragment.
        if(accTimer != null)
            accTimer.cancel();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returns false for every code; with the Handler(Callback) constructor and no subclass,
        // the Handler's own handleMessage that then runs does nothing.
        switch (msg.what){
            case 0:
            {
                // Only resends the ACL request once an earlier ACL reply has set shouldReceiveAcc.
                if(configManger.getBoolean("shouldReceiveAcc")){
                    isLoad = true;
                    getTcpACL(isLoad);
                }
            }break;
            // The timer tick and the post-write refreshUI both reload the first page from the
            // database.
            case TIMERACL:
                refreshVistor();
                break;
            case refreshUI:
                refreshVistor();
                break;
            // Reached only when the pull-to-refresh found no view permission; it ends the refresh
            // without requesting anything.
            case 5:
                Filestool.ShowToast(activity,activity.getResources().getString(R.string.not_set_wzfkck));
                recyclerView.refreshComplete();
                isLoading = false;
                break;
            case 6:
                isLoad = true;
                // The request only starts the update; the list changes later, when the ACL reply
                // comes back through the callback and the database write.
                getTcpACL(isLoad);
                recyclerView.refreshComplete();
                isLoading = false;
                break;
            // Toggles select-all mode; visitors with status 2 (in conversation, per the status
            // codes noted in changeJsonToVistorsEntity) cannot be picked, so if every row has
            // status 2 a toast is shown and isAllChecked is left unchanged.
            case 1:
            {
                if (listData.size() > 0) {
                    //过滤当前客户已经被接入后的处理
                    selectedList = new ArrayList<>();
                    for(int i=0;i<listData.size();i++){
                        VistorsEntity vistorsEntity = listData.get(i);
                        if(vistorsEntity.getStatus() != 2){
                            selectedList.add(vistorsEntity);
                        }
                    }
                    if(selectedList.size() == 0){
                        Filestool.ShowToast(activity, "当前无可选访客!");
                        break;
                    }else {
                        //保持原来的数学逻辑，使用非运算符以取反
                        isAllChecked = isAllChecked?false:true;
                        pickVistor(isAllChecked);
                    }
                } else {
                    Filestool.ShowToast(activity, "当前无访客!");
                }
            }
                break;
            // msg.obj is a JSON string carrying guest_id and status.
            case StatusChange: //访客状态改变
            {
                changeVistorStatus((String) msg.obj);
            }
            break;
            // Event "2" asks sendInvite for a forced conversation; inviteToTalk below uses "1"
            // with the same two obj forms.
            case forceToTalk:
            {
                // msg.obj is a row position into listData (VistorRecycleAdapter) or the row's
                // entity itself (VistorsViewAdapter of WebVistorsActivity's tabs).
                sendInvite(rowEntity(msg.obj),"2");
            }
            break;
            case inviteToTalk:
            {
                sendInvite(rowEntity(msg.obj),"1");
            }
            break;
            case vistorInfo:
            {
                // The entity is put in the Intent as the "entity" extra, which requires
                // VistorsEntity to be Serializable or Parcelable.
                VistorsEntity entity = rowEntity(msg.obj);
                Intent intent = new Intent(activity, ShowViestorsInfoActivity.class);
                intent.putExtra("entity",entity);
                activity.startActivity(intent);
            }
            break;
            // Lets senders that post to the static handler deliver the same TCP payloads that
            // TcpMinaIoCallBack handles.
            case Tcp53AccMinaIoDisposeHandler.Handler_ACL:
                changeVistorsData(msg.obj.toString());
                break;
            case Tcp53AccMinaIoDisposeHandler.Handler_ACC:
                changeACCData(msg.obj.toString());
                break;
            case Tcp53AccMinaIoDisposeHandler.Handler_LEV:
                changeLEVData(msg.obj.toString());
                break;
            default:
                break;
        }
        return false;
    }
    /**
     * 刷新界面
     */
    private void refreshVistor() {
        // Clearing and notifying before the reload stops the adapter from binding rows that are
        // about to be replaced; the first page is then read back from the table and times is
        // reset, so the next load-more reads from offset 50.
        if (listData != null) {
            listData.clear();
            vistorRecycleAdapter.notifyDataSetChanged();
        }
        List<VistorsEntity> list = SqlDbVistorJson.getInstance(getContext()).getLimitVistorList();

        listData.addAll(list);
        times = 0;
        sortByTime(sortType);
        recycleviewIsRefresh = false;
        // Posts the new table row count to Main53kf.
        setFragmentTitle();
    }

    /**
     * 要改变js中的访客状态
     * @param message
     */
    private void changeVistorStatus(String message) {
        try {
            // Expects an object such as {"guest_id":"…","status":"2"}; the status string is turned
            // into an int with Integer.valueOf.
            JSONObject jsonObject = new JSONObject(message);
            String guestid = jsonObject.getString("guest_id");
            String status = jsonObject.getString("status");

            //检查是否为空
            if(TextUtils.isEmpty(guestid) || TextUtils.isEmpty(status)){return;}

            VistorsEntity entity = null;
            // Linear search that stops at the first row with a matching khid; a guest who is not
            // in the loaded rows of listData is ignored.
            for (int i=0;i<listData.size();i++){
                if(guestid.equals(listData.get(i).getKhid())){
                    entity = listData.get(i);
                    break;
                }
            }
            if(entity!=null){
                entity.setStatus(Integer.valueOf(status));
                vistorRecycleAdapter.setData(listData);
                // Discarding the pooled views before notifying makes every row be bound again from
                // its entity rather than reused with its old state.
                recyclerView.getRecycledViewPool().clear();
                vistorRecycleAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 选择访客
     * @param isChecked
     */
    private void pickVistor(boolean isChecked) {

            // Selecting sends 100 to the title fragment's handler and 2 to Main53kf and shows the
            // action buttons; deselecting sends 101 and 3 and hides them.
            if(isChecked){
                fragmentMainTitle.getHandler().sendEmptyMessage(100);
                selectAllVistor();	//全选
                Main53kf.getHandle().sendEmptyMessage(2);
                button_list.setVisibility(View.VISIBLE);
            }else{
                fragmentMainTitle.getHandler().sendEmptyMessage(101);
                revertAllVistor();	//全部不选
                button_list.setVisibility(View.GONE);
                Main53kf.getHandle().sendEmptyMessage(3);

            }
    }

    /**
     * 获取当前正在浏览的客户
     */
    private void getTcpACL(boolean isLoad) {
        // Builds the ACL body, wraps it as a visitor message and sends it; when isLoad is false
        // nothing is sent.
        if(isLoad) {
            MessageManager.sendMessageToVistors(activity, MessageManager.getVistorsMessage(activity, MessageManager.getACLbody(activity)));

        }
    }

    /**
     * 访客管理
     * 获取到的当前访客列表
     * @param
     */
    private void changeVistorsData(String jsonStr) {
        Logger.d("SVCACL change"+jsonStr);
        try {
            // A reply wrapped in brackets has its first and last characters cut, so "[{...}]"
            // becomes "{...}"; with several elements the rest is not one object, the JSONObject
            // constructor throws and the catch below absorbs it, as it does the
            // StringIndexOutOfBoundsException from an empty string.
            if(jsonStr.substring(0,1).equals("[")){
                jsonStr = jsonStr.substring(1,jsonStr.length()-1);
            }
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONArray arr = jsonObject.getJSONArray("rowdatas");
            vistorsLen = arr.length(); ////这里要检测是不是得到的有当前访客
            //当获取到的当前访客接到50之后会有定时任务每30秒进行一次请求
            configManger.setBoolean("shouldReceiveAcc",true);
            // For example, a reply with 51 rows starts a timer that first fires after 30 seconds
            // and then every 30 seconds; a reply with exactly 50 does not.
            if(vistorsLen > 50 && accTimer == null){
                accTimer = new Timer();
                accTimer.schedule(new accTimerTask(),30000,30000);
            }
            // The rows go to the background writer; the visible list changes only after refreshUI
            // is handled.
            changeACLVIstorsEntity(arr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 转换成VistorsEntity
     * 然后放到实体类里面
     * @param arr
     */
    private void changeVIstorsEntity(JSONArray arr) {
        // Converts each element with changeJsonToVistorsEntity and skips elements that cannot be
        // read or convert to null, then replaces the contents of listData and redraws through
        // sortByTime.
        VistorsEntity entity;
        List<VistorsEntity> list = new ArrayList<>();
        entity = new VistorsEntity();
        for (int i = 0;i<arr.length();i++){
            try
            {
                JSONObject object = arr.getJSONObject(i);
                entity = changeJsonToVistorsEntity(object);
                if(entity != null){
                    list.add(entity);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        if (listData!=null){
            listData.clear();
        }

            listData.addAll(list);
            recycleviewIsRefresh = true;
            sortByTime(sortType);
            recycleviewIsRefresh = false;
    }

    /**
     * 在后台线程中直接存入数据库
     * @param arr
     */
    private void changeACLVIstorsEntity(JSONArray arr){
        // Kept in a field because the single shared runnable reads the array from there.
        jsonArray=arr;
        // A new thread is started per reply so the delete and inserts run off the handler's
        // thread.
        new Thread(runnable).start();
    }
    Runnable runnable=new Runnable() {
        @Override
        public void run() {
            // The table is emptied first, so after the commit it holds exactly the rows of the
            // latest ACL reply that could be read.
            SqlDbVistorJson.getInstance(getContext()).deleteData();
            SqlDbOpenHelper dbOpenHelper = new SqlDbOpenHelper(getContext());
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

            // All inserts are committed together; an element missing khid or time throws
            // JSONException and is skipped, while the rest are still inserted.
            db.beginTransaction();
            for (int i=0;i<jsonArray.length();i++){
                try {
                    JSONObject jsonObject=jsonArray.getJSONObject(i);
                    String guestid=jsonObject.getString("khid");
                    String time=jsonObject.getString("time");

                    // guestid and time are stored with the whole JSON text so later reads can
                    // rebuild each visitor from its row.
                    db.execSQL("insert into VisitorJson(guestid,time,jsonString) " +
                            "values (?,?,?)",new String[]{guestid,time,jsonObject.toString()});
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            // Tells the handler to reload the list from the freshly written table.
            handler.sendEmptyMessage(refreshUI);
        }
    };

    @SuppressLint("SimpleDateFormat")
    private VistorsEntity changeJsonToVistorsEntity(JSONObject object){
        VistorsEntity entity = null;
        String formUrl = "http://www.portal.example"; //访客来自
        String type = "直接访问";   //访客来源
        String keyWord = "-";  //访客输入的关键字
        int pageCount = 1; //访客是加载页面数
        String vistorsName = "";  //访客姓名
        try
        {
            String firstTime = object.getString("time").toString();
            try{
                // A 10-digit value is treated as seconds and multiplied by 1000, e.g. "1500000000"
                // becomes 1500000000000 ms; other numeric values are taken as milliseconds, and a
                // non-numeric time stays as the raw string because the exception is swallowed.
                int len = firstTime.length();
                long time = Long.valueOf(firstTime);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                if(len == 10){
                    time = Long.valueOf(firstTime)*1000;
                }
                firstTime = sdf.format(Long.valueOf(time));
            }catch (Exception e){

            }

            // The local User table supplies a nickname for this khid when the server sent no name.
            List<User> list = dbMethod.SelectSQL("select * from User u where u.userid =? ", new String[]{object.getString("khid")}, new User());
            String vistorsNameTemp = "";
            if (list != null && list.size() > 0) {
                vistorsNameTemp = list.get(0).getNickname();
            }

            // Name priority: khname when non-empty, otherwise the local nickname, otherwise khid;
            // e.g. an empty khname and no User row gives the khid.
            String formkhname = object.getString("khname").toString();
            if(("" + formkhname).length() > 0){
                vistorsName = object.getString("khname");
            }else if("".equals(vistorsNameTemp)){
                vistorsName = object.getString("khid");
            }else{
                vistorsName = vistorsNameTemp;
            }
            String from = object.getString("from").toString();
            if(("" + from).length() > 0){
                formUrl=object.getString("from");
            }

            from = "" + object.getString("from");  //得到访客来自
            // The engine name from Filestool is replaced by the direct-visit label when it is
            // empty or longer than 11 characters; with an empty from the default type is kept.
            String searchEngine = Filestool.getSearchEngine(from); //获取搜索引擎
            if (from.length() > 0)
            {
                if (searchEngine.length() > 11 || searchEngine.length() == 0) {
                    searchEngine = "直接访问";
                }
                type=searchEngine;
            }
            String keyWordTemp = object.getString("keyword").toString();
            // An empty keyword keeps the "-" default.
            if(("" + keyWordTemp).length() > 0)
            {
                keyWord = object.getString("keyword");
            }

            String tracesize = object.getString("tracesize").toString();
            // An empty tracesize keeps the default of one page.
            if(("" + tracesize).length() > 0){
                pageCount = Integer.parseInt(object.getString("tracesize"));
            }
            entity = new VistorsEntity();
            entity.setAddress(object.getString("area"));
            entity.setCurrentPage(object.getString("last_url"));
            entity.setFormUrl(formUrl);
            entity.setKeyWord(keyWord);
            entity.setLoadTime(firstTime);
            entity.setSearchType(type);
            entity.setPageCount(pageCount);
            entity.setKhid(object.getString("khid"));
            entity.setVistorsName(vistorsName);
            entity.setIp(object.getString("ip"));
            entity.setStatus(object.getInt("status"));//访客状态码  0 正在浏览 1 感兴趣 2 正在对话 3 结束 4 接收请求
            entity.setChecked(false);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * 零时性的 只能对ACC先用
     * @param jsonStr
     */

    private void changeACCData(String jsonStr){
        // A single object is wrapped so _insert always receives an array string, e.g. "{...}"
        // becomes "[{...}]".
        if(!jsonStr.substring(0,1).equals("[")){
            jsonStr = "["+jsonStr+"]";
        }
        Logger.d("SVCACC changeACCDate"+jsonStr);
        SqlDbVistorJson.getInstance(getContext()).getCount();
        SqlDbVistorJson.getInstance(getContext())._insert(jsonStr);
        // After the insert, the first page is read back from the table.
        List<VistorsEntity> rows = SqlDbVistorJson.getInstance(getContext()).getLimitVistorList();
        Logger.d(rows);
        int count = SqlDbVistorJson.getInstance(getContext()).getCount();
        // With ACC enabled, fewer than 50 rows replace the visible list; more than 50 only starts
        // the 30-second timer if none exists; at exactly 50 neither branch runs.
        if(configManger.getBoolean("shouldReceiveAcc") && count <50){
            if (listData!=null){
                listData.clear();
                vistorRecycleAdapter.notifyDataSetChanged();
            }
            listData.addAll(rows);
            recycleviewIsRefresh = true;
            sortByTime(sortType);
            recycleviewIsRefresh = false;
            setFragmentTitle();
        }else if(configManger.getBoolean("shouldReceiveAcc") && count > 50 && accTimer == null){
            accTimer = new Timer();
            accTimer.schedule(new accTimerTask(),30000,30000);
        }

    }

    private void changeLEVData(String jsonStr){
        try {
            Filestool.removeBOM(jsonStr);
            JSONObject jsonObject = new JSONObject(jsonStr);
            // The visitor is removed from the table by khid and the list is then reloaded from it.
            String khid = jsonObject.getString("khid");
            SqlDbVistorJson.getInstance(getContext())._delete(khid);
            refreshVistor();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume, or one after isLoad was set again, sends an ACL request.
        if(isLoad){
            getTcpACL(isLoad);
        }
        isLoad = false;
        String vistorCheckPermission = configManger.getString("webvistorcheck_permission");
        android.util.Log.i("---wzfkck",vistorCheckPermission);
        // Without permission the no-permission panel replaces the empty image; with permission and
        // an empty list the empty image is shown; with rows, visibility is left to sortByTime.
        if(!vistorCheckPermission.equals("admin") && !vistorCheckPermission.equals("1")){
            noPermission.setVisibility(View.VISIBLE);
            no_vistor_layout.setVisibility(View.GONE);
        }else{
            if(getListSize()<=0){
                no_vistor_layout.setVisibility(View.VISIBLE);
                noPermission.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null-safe size, returning 0 before findView has created listData.
     */
    private int getListSize() {
        int len = 0;
        if(listData!=null){
            len = 	listData.size();
        }
        return len;
    }

    //根据权限和访客数量刷新列表显示
    public void sortByTime(int key){
        this.sortType = key;
        //如果没有权限
        String vistorCheckPermission = ConfigManger.getInstance(activity).getString("webvistorcheck_permission");
        if(!vistorCheckPermission.equals("admin") && !vistorCheckPermission.equals("1")){
            noPermission.setVisibility(View.VISIBLE);
            no_vistor_layout.setVisibility(View.GONE);
        }else {
            if (getListSize() > 0) {
                if (View.GONE == recyclerView.getVisibility()) {
                    recyclerView.setVisibility(View.VISIBLE);
                }
                if (no_vistor_layout.getVisibility() == View.VISIBLE) {
                    no_vistor_layout.setVisibility(View.GONE);
                }

                if(isAllChecked){
                    //保持原来的业务逻辑
                    isAllChecked = isAllChecked?false:true;
                    pickVistor(isAllChecked);
                }
                vistorRecycleAdapter.setData(listData);
                recyclerView.getRecycledViewPool().clear();
                vistorRecycleAdapter.notifyDataSetChanged();
            } else {
                recyclerView.setVisibility(View.GONE);
                no_vistor_layout.setVisibility(View.VISIBLE);
            }
            noPermission.setVisibility(View.GONE);
        }
    }

    /**
     * Sums the height of every row measured with MeasureSpec value 0 (unspecified) and adds one
     * divider between each pair, e.g. three 40 px rows with a 1 px divider give 120 + 2 = 122 px.
     */
    public void setListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int totalHeight = 0;
            int len = listAdapter.getCount();
            for (int i = 0; i < len; i++) {
                View listItem = listAdapter.getView(i, null, listView);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);
            listView.setLayoutParams(params);
        }
    }


    // 不选择用户
    public void revertAllVistor() {
        // Unchecks every row, status 2 rows included, then rebinds.
        for (int i = 0;i<listData.size();i++){
            VistorsEntity vistor = listData.get(i);
            vistor.setChecked(false);
        }
        vistorRecycleAdapter.setData(listData);
        recyclerView.getRecycledViewPool().clear();
        vistorRecycleAdapter.notifyDataSetChanged();
    }

    //选择用户
    public void selectAllVistor() {
        // Skips status 2 rows, matching the filter used by message 1.
        for(int i=0;i<listData.size();i++){
            VistorsEntity vistor = listData.get(i);
            if(vistor.getStatus() != 2){
                vistor.setChecked(true);
            }
        }
        vistorRecycleAdapter.setData(listData);
        recyclerView.getRecycledViewPool().clear();
        vistorRecycleAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_call:  //拨打客户经理电话
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:"+configManger.getString("ManagerCall")));
                activity.startActivity(intent);
                break;
            case R.id.invite_btn:
                // Checked rows are collected only to test that there is at least one;
                // sendMoreInvite receives all of listData and filters by isChecked itself.
                currentData = new ArrayList<>();
                for (int i = 0;i<listData.size();i++){
                    VistorsEntity entity = listData.get(i);
                    if(entity.isChecked()){
                        currentData.add(entity);
                    }
                }
                if (currentData.size() > 0) {
                    sendMoreInvite(listData,"1");
                }else{
                    Filestool.ShowToast(activity, "当前没有可邀请的访客");
                }
                break;
            case R.id.force_btn:
                currentData = new ArrayList<>();
                for (int i = 0;i<listData.size();i++){
                    VistorsEntity entity = listData.get(i);
                    if(entity.isChecked()){
                        currentData.add(entity);
                    }
                }
                if (currentData.size() > 0) {
                    sendMoreInvite(listData,"2");
                }else{
                    Filestool.ShowToast(activity, "当前没有可强制对话的访客");
                }
                break;
        }
    }

    /**
     * An Integer is used as a position in listData, and an out-of-range one throws
     * IndexOutOfBoundsException; any object that is neither an Integer nor a VistorsEntity throws
     * ClassCastException.
     */
    private VistorsEntity rowEntity(Object obj) {
        return obj instanceof VistorsEntity ? (VistorsEntity) obj : listData.get((Integer) obj);
    }

    /**
     *
     * @param entity
     * @param event 1:邀请  2：强制
     */
    private void sendInvite(VistorsEntity entity,String event) {
        // Permissions are read again on each call; event "1" needs yqdh_permission and event "2"
        // needs qzdh_permission to be "admin" or "1", and any other event value does nothing.
        qzdh_permission = configManger.getString("qzdh_permission");//强制电话权限
        yqdh_permission = configManger.getString("yqdh_permission"); //邀请电话权限
        if("1".equals(event)){
            if(!yqdh_permission.equals("admin") && !yqdh_permission.equals("1")){
                Filestool.ShowToast(activity, getResources().getString(R.string.no_yq_permission));
            }else {
                MessageManager.sendMessageToVistors(activity,
                        MessageManager.getVistorsMessage(activity,
                        MessageManager.getIVTbody(activity, entity.getKhid(), entity.getIp(), event, "")));
                Filestool.ShowToast(activity, "邀请成功，请耐心等待建立通话");
                // Status 5 marks the row as being invited until a StatusChange message sets the
                // real status.
                entity.setStatus(5); //状态码置为5  正在邀请会话
                vistorRecycleAdapter.setData(listData);
                recyclerView.getRecycledViewPool().clear();
                vistorRecycleAdapter.notifyDataSetChanged();
            }
        }else if("2".equals(event)){
            if(!qzdh_permission.equals("admin") && !qzdh_permission.equals("1")){
                Filestool.ShowToast(activity, getResources().getString(R.string.no_permission));
            }else {
                MessageManager.sendMessageToVistors(activity,
                        MessageManager.getVistorsMessage(activity,
                                MessageManager.getIVTbody(activity, entity.getKhid(), entity.getIp(), event, "")));
                Filestool.ShowToast(activity,"强制对话成功，请耐心等待建立通话");
                entity.setStatus(5);
                vistorRecycleAdapter.setData(listData);
                recyclerView.getRecycledViewPool().clear();
                vistorRecycleAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 批量邀请/ 强制
     * @param selectedList
     * @param event 1：邀请  2：强制
     */
    private void sendMoreInvite(List<VistorsEntity> selectedList,String event) {
        // Sends one IVT message per checked entity and marks each with status 5, e.g. three
        // checked rows out of five give three messages; the closing steps after both branches run
        // even when permission is missing.
        qzdh_permission = configManger.getString("qzdh_permission");//强制电话权限
        yqdh_permission = configManger.getString("yqdh_permission"); //邀请电话权限
        if("1".equals(event)){
            if(!yqdh_permission.equals("admin") && !yqdh_permission.equals("1")){
                Filestool.ShowToast(activity, getResources().getString(R.string.no_yq_permission));
            }else {
                if(selectedList.size()>0){
                    for(VistorsEntity entity:selectedList){
                        if(entity.isChecked()){
                            MessageManager.sendMessageToVistors(activity,
                                    MessageManager.getVistorsMessage(activity,
                                            MessageManager.getIVTbody(activity, entity.getKhid(), entity.getIp(), event, "")));
                            entity.setStatus(5); //状态码置为5  正在邀请会话
                        }
                    }
                    Filestool.ShowToast(activity, "邀请成功，请耐心等待建立通话");
                    // The onClick callers pass listData, so the adapter keeps the same list
                    // object.
                    vistorRecycleAdapter.setData(selectedList);
                    recyclerView.getRecycledViewPool().clear();
                    vistorRecycleAdapter.notifyDataSetChanged();
                }else{
                    Filestool.ShowToast(activity, "请选择邀请对话的访客");
                }
            }
        }else if("2".equals(event)){
            if(!qzdh_permission.equals("admin") && !qzdh_permission.equals("1")){
                Filestool.ShowToast(activity, getResources().getString(R.string.no_permission));
            }else {
                if(selectedList.size()>0){
                    for(VistorsEntity entity:selectedList){
                        if(entity.isChecked()){
                            MessageManager.sendMessageToVistors(activity,
                                    MessageManager.getVistorsMessage(activity,
                                            MessageManager.getIVTbody(activity, entity.getKhid(), entity.getIp(), event, "")));
                            entity.setStatus(5); //状态码置为5  正在邀请会话
                        }
                    }
                    Filestool.ShowToast(activity, "强制对话成功，请耐心等待建立通话");
                    vistorRecycleAdapter.setData(selectedList);
                    recyclerView.getRecycledViewPool().clear();
                    vistorRecycleAdapter.notifyDataSetChanged();
                }else{
                    Filestool.ShowToast(activity, "请选择强制对话的访客");
                }

            }
        }


        // Leaves selection mode whatever the outcome: flips the flag, sends 100 to the title
        // fragment, unchecks all rows, hides the buttons and sends 3 to Main53kf.
        isAllChecked = !isAllChecked;
        fragmentMainTitle.getHandler().sendEmptyMessage(100);
        revertAllVistor();	//不选用户
        button_list.setVisibility(View.GONE);
        Main53kf.getHandle().sendEmptyMessage(3);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows can be toggled only in selection mode, and status 2 rows never change, though the
        // adapter is still rebound.
        if(isAllChecked){
            VistorsEntity entity = listData.get(position);
            if (entity.getStatus() != 2) {
                if (entity.isChecked())
                {
                    entity.setChecked(false);
                }
                else
                {
                    entity.setChecked(true);
                }
            }
            vistorRecycleAdapter.setData(listData);
            recyclerView.getRecycledViewPool().clear();
            vistorRecycleAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Runs on the Timer's own thread and only posts TIMERACL, so the reload itself happens on the
     * handler's thread; ticks are skipped while a pull or load-more is pending.
     */
    class accTimerTask extends TimerTask{
        @Override
        public void run(){
            if(!isLoading){
                handler.sendEmptyMessage(TIMERACL);
            }
        }
    }

    //区别是否在刷新
    private boolean isLoading = false;
    //是否是待处理访客列表中的下拉加载
    private boolean recycleviewIsRefresh = false;
    //待处理访客中的双向拉加载数据集合
    private List<VistorsEntity> addList = new ArrayList<>();

}
