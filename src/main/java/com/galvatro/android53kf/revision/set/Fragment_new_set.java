/*
 * Drives a settings screen that shows the signed-in user's head image, a two-row profile list
 * (nickname and note), a settings list and an exit button. A new head image comes from the camera
 * or the album, goes through ClipActivity, and is uploaded on a worker thread. The returned URL is
 * sent to the server as an EUSR message, and the server's EUSR reply, received through
 * TcpCallback, writes the image to the User table and reloads it into the view. The static handler
 * lets other code send Handler_LGN so the profile rows are re-read after login. Exiting takes a
 * TCP QUIT path or an HTTP state-change path, chosen by the stored jd_permission value.
 */
package com.galvatro.android53kf.revision.set;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.orhanobut.logger.Logger;
import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.Entities.User;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.Tcp53Response.Tcp53EUSRResponse;
import com.galvatro.android53kf.Tcp53Service.MessageManager;
import com.galvatro.android53kf.Tcp53Service.Tcp53ConnectService;
import com.galvatro.android53kf.Tcp53Service.Tcp53MinaIoChatDisposeHandler;
import com.galvatro.android53kf.Tcp53Service.Tcp53MinaIoDisposeHandler;
import com.galvatro.android53kf.activity.loginmodule.LoginActivity;
import com.galvatro.android53kf.activity.set.AboutUsActivity;
import com.galvatro.android53kf.activity.set.CommonSetting;
import com.galvatro.android53kf.activity.set.SetMyNickname;
import com.galvatro.android53kf.activity.set.SetMyselfInformation;
import com.galvatro.android53kf.activity.set.SetMysignature;
import com.galvatro.android53kf.log.CrashApplication;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Constants;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.utils.ResGetHelper;
import com.galvatro.android53kf.utils.Upload;
import com.galvatro.android53kf.web.Web53client;
import com.galvatro.android53kf.widget.DialogBychuanshao;
import com.galvatro.android53kf.widget.DialogNotice;
import com.galvatro.android53kf.widget.ListViewBychuanshao;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传头像图片 进行编辑
 * <p>
 * <p>
 * 拍照或选择图片，编辑后传到服务器
 */

public class Fragment_new_set extends Fragment implements Handler.Callback, View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Camera icon on the layout; clicking it opens the head-image source dialog.
     */
    private ImageView takePhotoImg;
    /**
     * A new instance is built on each showHeadIconDialog call, and each of its buttons dismisses
     * it first.
     */
    private DialogBychuanshao bychuanshao;
    /**
     * Set in initView with a trailing slash, so appending photoSaveName in the camera result gives
     * a full file path.
     */
    private String photoSavePath;
    /**
     * Assigned only by getTempUri and read by the 1005 crop result, which decodes the file at this
     * path.
     */
    private Uri saveUri;
    private static final String TAG = "Fragment_new_set";
    private ConfigManger configManger;
    /**
     * Latest head bitmap, written by the crop results and by the TCP worker thread.
     */
    private Bitmap bitmap = null;
    private Upload upload = new Upload();
    private ImageView headImgView;
    private SqlDbMethod dbMethod;
    private User user;
    /**
     * Value TextView of the profile row clicked last; its text is passed to the editor activity.
     */
    private TextView listTextView;
    private SimpleAdapter infoAdapter, setAdapter;
    private Tcp53MinaIoDisposeHandler tcp53MinaIoDisposeHandler;
    private ResGetHelper resGetHelper;
    private String photoSaveName;// 图片名
    private static final String TEMP_PHOTO_FILE = "temp.jpg";// 临时文件
    /**
     * cropImageUri returns without starting a crop when this is null or the file does not exist.
     */
    private File Tempphoto;
    /**
     * Written by the upload thread in upFile once the server returns a URL.
     */
    private String url;
    private Button exit_btn;
    private ExitTask exitTask;
    private CrashApplication crashApplication;
    private DialogNotice exitDialog;

    /**
     * Request code for the ClipActivity result; its "path" extra is the file that gets uploaded.
     */
    public static final int IMAGE_COMPLETE = 2;
    public final static int UPDATE_INFO = 101;
    /**
     * exitLogin replaces this with the list returned by Tcp53MinaIoChatDisposeHandler.getLeaveList
     * and clears that list.
     */
    private ArrayList<String> leaveList = new ArrayList<String>();

    private Button consult;//快速咨询
    private ListViewBychuanshao set_List;
    /**
     * Static and recreated on every onAttach, so getHandler returns the handler of the instance
     * attached most recently, or null before any attach.
     */
    private static Handler handler;
    private ListViewBychuanshao info_list;
    private Activity activity;
    private String path;
    /**
     * BeginName and ShowValue are the map keys that the SimpleAdapters bind to the label and value
     * TextViews of each row.
     */
    private static final String BeginName = "beginName";
    private static final String ShowValue = "showValue";
    private static final String key_nickname = "nickname", key_note = "note";
    /**
     * Static progress dialog, replaced by a new instance on each getExitProgress call.
     */
    private static DialogBychuanshao progress;

    /**
     * Lets other components send messages such as Handler_LGN to this fragment's handleMessage.
     */
    public static Handler getHandler() {
        return handler;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

        Log.i("---fragment", "onattach");

        // Built with this fragment as its callback, so each message sent to the static handler
        // runs handleMessage.
        handler = new Handler(this);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("---fragment", "oncreat");
        configManger = ConfigManger.getInstance(activity);
        dbMethod = SqlDbMethod.getInstance(activity);
        resGetHelper = new ResGetHelper(activity);
        tcp53MinaIoDisposeHandler = new Tcp53MinaIoDisposeHandler(activity);

        tcp53MinaIoDisposeHandler.setCallBackTcpLinstener(new TcpCallback());

        crashApplication = CrashApplication.getApplicationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.i("---fragment", "onstart");

        tcp53MinaIoDisposeHandler.setCallBackTcpLinstener(new TcpCallback());
        initData();
        showSetItems();
        showInfoItems();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.i("---fragment", "onActivityCreated");

        initView();
        initData();
        showInfoItems();
        showSetItems();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i("---fragment", "onpause");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("---fragment", "onpause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("---fragment", "onresume");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_new_set, container, false);
    }

    /**
     * 初始化数据 显示 头像
     */
    private void initData() {
        List<User> listuser = SqlDbMethod.getInstance(getActivity()).SelectSQL("select * from User u where u.userid =? and u.account =? and u._id in (select max(_id) from User uu group by uu.userid )", new String[]{configManger.getString("UserId"), configManger.getString("Account")}, new User());
        if (listuser != null)
            for (int i = 0; i < listuser.size(); i++) {
                user = listuser.get(i);
                Log.i("---userdb", user.toString());
                if (user.getUserid().equals(configManger.getString("UserId"))) {
                    break;
                }
            }

        if (user != null) {
            // An empty headimg falls back to the bundled icon, made rounded and then round. Any
            // other value is handed to Glide as the image source.
            if (TextUtils.isEmpty(user.getHeadimg())) {
                Bitmap headBitmap = Filestool.getRoundedCornerBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.kefu_head_icon2));
                headImgView.setImageBitmap(Filestool.toRoundBitmap(headBitmap));
            } else {
                Glide.with(getActivity()).load(user.getHeadimg()).into(headImgView);
            }
        }
    }

    /**
     * 初始化view
     */
    private void initView() {

        takePhotoImg = (ImageView) getView().findViewById(R.id.take_photo);
        takePhotoImg.setOnClickListener(this);
        headImgView = (ImageView) getView().findViewById(R.id.set_head_icon_imagv);
        headImgView.setOnClickListener(this);

        set_List = (ListViewBychuanshao) getView().findViewById(R.id.set_set);
        set_List.setOnItemClickListener(this);
        info_list = (ListViewBychuanshao) getView().findViewById(R.id.set_info);
        info_list.setOnItemClickListener(new onlistItemclict());

        exit_btn = (Button) getView().findViewById(R.id.set_exit_btn);

        exit_btn.setOnClickListener(this);

        // Creates the cache directory under external storage so the camera has a folder to write
        // photoSavePath + photoSaveName into.
        File file = new File(Environment.getExternalStorageDirectory(), "53kf/cache");
        if (!file.exists()) {
            file.mkdirs();
        }
        photoSavePath = Environment.getExternalStorageDirectory() + "/53kf/cache/";
        // Name in whole seconds, e.g. 1700000000123 ms gives "1700000000.png". onBtn01Click
        // replaces it with a millisecond name before each capture.
        photoSaveName = System.currentTimeMillis() / 1000 + ".png";
    }

    /**
     * 启动设置我自己昵称
     */
    private void startmynickname(String s) {
        Intent intentstartmynicknameActivity = new Intent();
        intentstartmynicknameActivity.setClass(activity, SetMyNickname.class);
        intentstartmynicknameActivity.putExtra("save_listmyinformation", s);
        startActivityForResult(intentstartmynicknameActivity, 1006);
    }

    /**
     * 启动签名
     *
     * @param s
     */
    private void startmySignature(String s) {
        Intent intentstartmySignatureActivity = new Intent();
        intentstartmySignatureActivity.setClass(activity, SetMysignature.class);
        intentstartmySignatureActivity.putExtra("mysignature", s);
        startActivityForResult(intentstartmySignatureActivity, 1001);
    }

    /**
     * 延迟 s 毫秒弹出软键盘
     *
     * @param mHandler
     * @param s
     */
    private void openKeyboard(Handler mHandler, int s) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, s);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.take_photo:
                showHeadIconDialog();
                break;
            case R.id.set_head_icon_imagv:
                startActivity(new Intent(activity, SetMyselfInformation.class));
                break;
            case R.id.set_exit_btn:
                userExit();
                break;
        }
    }

    private void userExit() {
        getExitDialog().show();
    }

    /**
     * Built once and cached, so repeated exits reuse the same dialog. Both buttons share one
     * ExitClick that tells them apart by view id.
     */
    private DialogNotice getExitDialog() {
        if (exitDialog == null) {
            ExitClick exitClick = new ExitClick();
            exitDialog = new DialogNotice(activity, R.style.DialogWithTwoBtn, 100, true);
            exitDialog.setTitlText("退出");
            exitDialog.setContentText("你确定退出吗？\n将无法收到任何消息");
            exitDialog.getBtn01().setText("取消");
            exitDialog.getBtn02().setText("确认");
            // 对话框取消按钮点击事件
            exitDialog.getBtn01().setOnClickListener(exitClick);
            // 对话框确定按钮点击事件
            exitDialog.getBtn02().setOnClickListener(exitClick);
        }
        return exitDialog;
    }

    /**
     * NEW_TASK together with CLEAR_TASK removes the existing task's activities, so Back from the
     * login screen does not come back here. The host activity is also finished.
     */
    private void startLoginActivity() {
        startActivity(new Intent(activity, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }

    /**
     * Makes a new non-cancelable "退出中.." progress dialog each call and stores it in the static
     * field.
     */
    private DialogBychuanshao getExitProgress() {
        progress = null;
        progress = new DialogBychuanshao(getActivity(), R.style.CustomProgressDialog, 01, "退出中..", false);
        return progress;
    }

    // 退出登陆
    private void exitLogin() {
        // Runs only when Filestool.isConnect reports a connection; offline it shows a toast and
        // the user stays signed in. The order is: send QUIT, stop the phone timer, clear the leave
        // list, flag is_exit_app, blank IsUsed, unregister push, open login. Any exception is
        // printed, and the steps after it do not run.
        try {

            Logger.d("退出登录: Fragment_new_set/exitLogin()/333");

            if (Filestool.isConnect(activity)) {
                MessageManager.sendJsonMessage(MessageManager.getQUITbody(activity));
                CrashApplication.stopPhoneTimer();
                // 清空接待列表的重复消息
                leaveList = Tcp53MinaIoChatDisposeHandler.getLeaveList();
                leaveList.clear();

                // 程序即将退出并删除之前所有接待
                ConfigManger.getInstance(activity).setBool("is_exit_app",true);
                // No WHERE clause, so IsUsed is blanked on every Userinfo row.
                SqlDbMethod.getInstance(activity).execSQL("update Userinfo set IsUsed =''");

                // 取消绑定并注销
                MiPushClient.unsetAlias(activity, configManger.getString("UserId"), null);
                MiPushClient.unregisterPush(activity);
                startLoginActivity();
            } else {
                Filestool.ShowToast(activity, "网络不可用,请检查您的网络!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 个人 类别 listview点击
     */
    private class onlistItemclict implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            listTextView = (TextView) view.findViewById(R.id.item_list_tv);
            switch (position) {
                case 0:
                    startmynickname(listTextView.getText().toString());
                    break;
                case 1:
                    startmySignature(listTextView.getText().toString());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 显示list里 个人 的数据
     */
    private void showInfoItems() {
        infoAdapter = new SimpleAdapter(activity, getData(), R.layout.item_list_setmyinformation, new String[]{BeginName, ShowValue}, new int[]{R.id.item_list_before_tv, R.id.item_list_tv});
        info_list.setAdapter(infoAdapter);
        Filestool.setListViewHeightBasedOnChildren(info_list);

    }

    /**
     * data数据绑定
     *
     * @return
     */
    private List<Map<String, Object>> getData() {
        List<Map<String, Object>> list = new ArrayList<>();
        String[] listName = getResources().getStringArray(R.array.set_info_array);
        String[] listValue;
        if (user != null) {
            listValue = new String[]{user.getNickname(), user.getNote()};
        } else {
            listValue = new String[]{"", ""};
        }
        for (int i = 0; i < listName.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put(BeginName, listName[i]);
            map.put(ShowValue, listValue[i]);
            list.add(map);
        }
        return list;
    }

    /**
     * 显示 list 的另一个 item 的data
     *
     * @return
     */
    private List<Map<String, Object>> getSetData() {
        List<Map<String, Object>> list = new ArrayList<>();
        String[] listName = getResources().getStringArray(R.array.set_set_array);
        for (int i = 0; i < listName.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put(BeginName, listName[i]);
            list.add(map);
        }
        return list;
    }

    /**
     * 显示 设置 的items
     */
    private void showSetItems() {
        setAdapter = new SimpleAdapter(activity, getSetData(), R.layout.item_list_set, new String[]{BeginName}, new int[]{R.id.item_list_set_before_tv});
        set_List.setAdapter(setAdapter);
        Filestool.setListViewHeightBasedOnChildren(set_List);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0:
                startActivity(new Intent(activity, SecuritySetActivity.class));
                break;
            case 1:
                startActivity(new Intent(activity, CommonSetting.class));
                break;
            case 2:
                startActivity(new Intent(activity, AboutUsActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * 退出任务
     */
    class ExitTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            Logger.d("退出登录: Fragment_new_set/doInBackground()/765");

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            startLoginActivity();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 上传文件 返回url  并发
     *
     * @param path
     * @return
     */
    private String upFile(final String path) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String response = upload.Uploading(path, 1);
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject jstemp = new JSONObject(response);
                            JSONObject json1 = jstemp.getJSONObject("files").getJSONObject("file");

                            url = json1.getString("url");
                            Log.i("----url", url);
                            sendSelectheadfix(url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Filestool.ShowToast(activity, "修改失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
        return url;
    }

    /**
     * 发送选择头像的url
     *
     * @param value 选择头像的url
     */
    private void sendSelectheadfix(String value) {
        MessageManager.sendJsonMessage(MessageManager.getEUSRbody(activity, "headimg", value));
    }

    /********************************************************
     * 显示设置头像对话框
     *******************************************************/
    private void showHeadIconDialog() {
        bychuanshao = new DialogBychuanshao(activity, R.style.HeadiconDialog, 10, true);
        bychuanshao.setOnClickLintener(new DialogHeadIconListener());
        bychuanshao.show();
    }

    /********************************************************
     * 设置头像按钮事件监听器
     *******************************************************/
    class DialogHeadIconListener implements DialogBychuanshao.OnClickListener {

        @Override
        public void onBtn01Click() {
            bychuanshao.dismiss();
            // A millisecond name gives each capture its own file, e.g. 1700000000123.png under
            // photoSavePath. The 1004 result rebuilds the same path from these fields, so they
            // must not change while the camera is open.
            photoSaveName = String.valueOf(System.currentTimeMillis()) + ".png";
            Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri imageUri = Uri.fromFile(new File(photoSavePath, photoSaveName));
            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(openCameraIntent, 1004);
        }

        @Override
        public void onBtn02Click() {
            bychuanshao.dismiss();
            Intent albumIntent = new Intent();
            // ACTION_PICK on the external images collection returns a content Uri, which the 1003
            // result resolves with getRealFilePath.
            albumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            albumIntent.setAction(Intent.ACTION_PICK);
            startActivityForResult(albumIntent, 1003);
        }

        @Override
        public void onBtn03Click() {
            bychuanshao.dismiss();
        }
    }

    /**
     * Sets saveUri as a side effect, and the 1005 result reads that field back.
     */
    private Uri getTempUri() {
        saveUri = Uri.fromFile(Filestool.getTempFile(activity));
        return saveUri;
    }

    /**
     * 在相应Activity中，接收调用Camera的返回值
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1005:
                    if (saveUri != null) {
                        try {
                            // decodeFile returns null for an unreadable file; setPic then throws,
                            // and the catch below logs it.
                            String filePath = saveUri.getPath();
                            Bitmap bitmap1 = BitmapFactory.decodeFile(filePath);
                            setPic(bitmap1);
                            bitmap = bitmap1;
                        } catch (Exception e) {
                            Log.e(TAG, "save head error! " + e.toString());
                        }
                    }
                    break;
                case IMAGE_COMPLETE: //跳转到显示和保存图片
                    // Reads the clipped file path that ClipActivity put in the "path" extra; data
                    // is used here without a null check.
                    String temppath = data.getStringExtra("path");
                    Log.i("--图片路径", temppath);
                    upFile(temppath);

                    break;

                case 1003://调用相册头像
                    if (data != null) {
                        Uri uri = data.getData();
                        // path is null when the Uri cannot be resolved to a file path, and it is
                        // passed to ClipActivity unchanged.
                        path = getRealFilePath(getContext(), uri);
                        Intent clipIntent = new Intent(activity, ClipActivity.class);
                        clipIntent.putExtra("path", path);
                        startActivityForResult(clipIntent, IMAGE_COMPLETE);
                    }
                    break;

                case 1004://调用相机
                    // Rebuilds the capture path from the fields set in onBtn01Click, because
                    // EXTRA_OUTPUT was given, so the camera wrote to that file.
                    path = photoSavePath + photoSaveName;
                    Intent clipIntent = new Intent(activity, ClipActivity.class);
                    clipIntent.putExtra("path", path);
                    startActivityForResult(clipIntent, IMAGE_COMPLETE);
                    break;
                case 1011:
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            // startPhotoZoom asked for return-data, so the cropped bitmap comes
                            // back in the "data" extra and not as a file.
                            Bitmap photo = extras.getParcelable("data");
                            bitmap = photo;
                            setPic(photo);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 加载本地图片
     *
     * @param url
     * @return
     */
    public Bitmap getLocalBitmap(String url) {
        // Returns null when the file cannot be opened or decoded; the exception is only printed.
        Bitmap bitmap = null;
        try {
            FileInputStream fis = new FileInputStream(url);
            bitmap = BitmapFactory.decodeStream(fis);  ///把流转化为Bitmap图片
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 调用系统的裁剪
     *
     * @param uri
     */
    private void cropImageUri(Uri uri, int outputX, int outputY) {

        // Asks for a square crop at the given size and writes it back over the input Uri with
        // return-data off. The 1005 branch reads from saveUri, so the result is found only when
        // the Uri passed in is the one from getTempUri.
        if (Tempphoto == null || !Tempphoto.exists())
            return;
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, 1005);
    }

    private void setPic(Bitmap bitmap) {
        // bitmap must be non-null, because compress is called on it first.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);   ///把bitmap图片转化为流

        // Writes the bitmap to a file through Filestool, then uploads that file's path with
        // upFile.
        File file = Filestool.inputstreamtofile(activity, Filestool.Bitmap2InputStream(bitmap));

        String filePath = file.getPath();
        Log.i("--保存裁剪之后的图片", filePath);

        upFile(filePath);
    }

    public void startPhotoZoom(Uri uri) {

        // Requests a 1:1 crop scaled to 124 by 124 with return-data true, so the result arrives as
        // a bitmap under request code 1011.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        //设置裁剪
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        //设置要裁剪的宽高
        intent.putExtra("outputX", 124);
        intent.putExtra("outputY", 124);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 1011);
    }


    // 启动WebView
    private void startWebView(String keyTitle, String keyUrl) {
        // Opens the in-app web screen with the title and URL passed as extras.
        Intent intent = new Intent(activity, Web53client.class);
        intent.putExtra("IntentKeyTitle", keyTitle);
        intent.putExtra("IntentKeyUrl", keyUrl);
        startActivity(intent);
    }

    class ResGetHeadimgCallback implements ResGetHelper.ResGetHelperListening {

        @Override
        public void ResCallback(Object object, ImageView headimg) {
            // A null result is ignored. A non-Bitmap result throws ClassCastException, which is
            // caught and logged, so the view keeps its old image.
            if (object != null) {
                try {
                    Bitmap bitmapHeadimg = (Bitmap) object;
                    headimg.setImageBitmap(Filestool.toRoundBitmap(bitmapHeadimg));
                } catch (Exception e) {
                    Log.e(TAG, " ResGetHeadimgCallback :" + e.toString());
                }
            }
        }
    }

    /****
     * TCP获取头像线程
     */
    class TcpCallback implements Tcp53MinaIoDisposeHandler.CallBackTcpLinstener {

        @Override
        public void handleCallBack(int Handler_CMD, Object message) {
            switch (Handler_CMD) {
                case Tcp53MinaIoDisposeHandler.Handler_EUSR:
                    final Tcp53EUSRResponse tcp53eusrResponse = (Tcp53EUSRResponse) message;

                    Log.i("---tcp头像", String.valueOf(tcp53eusrResponse.getImage()));

                    if (tcp53eusrResponse.getImage() != null) {

                        // A worker thread is used because both the database write and
                        // getBitmapByURL happen off the main thread.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                try {
                                    com.galvatro.android53kf.utils.Log.logD(TAG, "CallBackTcpLinstener");
                                    // The Glide reload below runs only when this update of the
                                    // current user's headimg returns true.
                                    boolean b = dbMethod.execSQL("update User set headimg = ? where userid =?", new String[]{tcp53eusrResponse.getImage(), configManger.getString("UserId")});
                                    // 头像url localimg
                                    bitmap = Filestool.getBitmapByURL(tcp53eusrResponse.getImage());
                                    if (b) activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Glide is started through runOnUiThread because view
                                            // updates must happen on the main thread.
                                            Glide.with(getActivity()).load(tcp53eusrResponse.getImage()).into(headImgView);
                                        }
                                    });
                                } catch (Exception e) {
                                    Log.e(TAG, "TcpHeadimgCallback " + e.toString());
                                }
                            }
                        }.start();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean handleMessage(Message m) {
        // The Message returned by obtainMessage is not used; only m.what decides what happens.
        handler.obtainMessage();
        switch (m.what) {
            case Tcp53MinaIoDisposeHandler.Handler_LGN: // the main channel's login stored the account's details: show them
                // isAdded prevents initData from calling getResources and getActivity while the
                // fragment is detached.
                if (isAdded()) {
                    initData();
                    showInfoItems();
                }
                break;
            default:
                break;
        }
        // Returning false lets the Handler go on to its own handleMessage after this callback.
        return false;
    }

    void exitLoginByHttp() {
        // Posts id6d, cmd STE, state 0 and companyId to ZHUANGTAIBIANGENG followed by the stored
        // cloud_host_http_port. Only a reply whose success is "OK" stops the TCP service and ends
        // the process; any other reply does nothing.
        ConfigManger configManager = ConfigManger.getInstance(activity);
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder().add("id6d", configManager.getString("UserId")).add("cmd", "STE").add("state", "0").add("companyId", configManager.getString("CompanyId")).build();
        Request request = new Request.Builder().url(Constants.ZHUANGTAIBIANGENG + configManger.getString("cloud_host_http_port")).post(formBody).build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // OkHttp callbacks run on a background thread, so the toast is posted to the UI
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity,
                                "网络有误请检查网络", Toast.LENGTH_SHORT).show();
                    }
                });


            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body; a missing "success" key makes getString throw,
                // and the exception is printed below.
                String responseBody = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    if (jsonObject.getString("success").equals("OK")) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Filestool.TryStopService(activity, Tcp53ConnectService.class.getName());
                                // The service is stopped before the process is killed, and
                                // killProcess ends the app without returning here.
                                Process.killProcess(Process.myPid());
                            }
                        });

                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
        });
    }

    public static String getRealFilePath(final Context context, final Uri uri) {
        if (null == uri) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null) data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                // The cursor is closed whether or not a row was found.
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return data;
    }

    class ExitClick implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // btn01 only dismisses the dialog. btn02 dismisses it, shows a wait toast, and starts
            // one of the two exit paths.
            switch (view.getId()) {
                case R.id.dialog_btn01:
                    getExitDialog().dismiss();
                    break;
                case R.id.dialog_btn02:
                    getExitDialog().dismiss();

                    Logger.d("退出登录: Fragment_new_set/onClick()/751");

                    Toast.makeText(activity, "正在退出登录，请等待...", Toast.LENGTH_LONG).show();
                    // getString is assumed to return non-null here, because toString and equals
                    // are called on the result directly.
                    String jd = ConfigManger.getInstance(activity).getString("jd_permission");
                    Log.i("----fragment_NEW_set", jd.toString());
                    // "admin" or "2" exits through the TCP QUIT path in exitLogin. Any other value
                    // exits through the HTTP state change in exitLoginByHttp.
                    if (jd.equals("admin") || jd.equals("2")) {

                        exitLogin();
                    } else
                        exitLoginByHttp();


                    // Set right after the exit call whatever its outcome: exitLogin only shows a
                    // toast when offline, and exitLoginByHttp finishes asynchronously.
                    ConfigManger.getInstance(activity).setBool("isLgn", true);

                    break;
                default:
                    break;
            }
        }

    }

}
