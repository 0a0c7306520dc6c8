/*
 * Shows and edits the signed-in user's own profile. It loads the newest User row and the sign-in
 * total from local SQLite, fills the header views and a four-row list, and sends each tap to an
 * editor activity, a dialog or the sign-in request. Sex, area and head-image edits go out as EUSR
 * JSON messages. The TCP callback registered in onStart applies each confirmed change to the
 * database and views, using the sex, headimg and bitmap fields stored when the request was made.
 * listTextView holds the list row tapped last, and later results write their text into that row.
 */
package com.galvatro.android53kf.activity.set;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.Entities.Signin;
import com.galvatro.android53kf.SqlliteDB.Entities.User;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.SqlliteDB.SqlDbSignin;
import com.galvatro.android53kf.Tcp53Response.Tcp53EUSRResponse;
import com.galvatro.android53kf.Tcp53Service.MessageManager;
import com.galvatro.android53kf.Tcp53Service.Tcp53MinaIoDisposeHandler;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.log.Log;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Constants;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.utils.ResGetHelper;
import com.galvatro.android53kf.utils.UphttpResHelper;
import com.galvatro.android53kf.utils.UphttpResMessage;
import com.galvatro.android53kf.utils.Upload;
import com.galvatro.android53kf.web.Web53client;
import com.galvatro.android53kf.widget.ButtonBychuanshao;
import com.galvatro.android53kf.widget.DialogBychuanshao;
import com.galvatro.android53kf.widget.DialogNotice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置自己的基本信息
 */
public class SetMyselfInformation extends MainFragmentActivity {

	private static final String TAG = "SetMyselfInformation";

	/** 背景图片imgview */
	private ImageView set_information_imgv;
	/** 点击更换个人资料背景 */
	private ImageView set_select_bg_btn;
	/** 签到按钮 */
	private Button set_sign_btn;
	/** 签到总数 */
	private TextView set_font_sign_num_tv;
	/** 客服修改密码 */
	private DialogNotice MpwKfDialog;
	/** 上方个人签名 */
	private TextView set_selfsign_below_tv;
	/** 用户hand icon imgview */
	private ImageView set_head_icon_imagv;
	/** 自己姓名 */
	private TextView font_selfName_tv;
	/** 个人签名 */
	private ButtonBychuanshao set_signature_btncs;
	/** 手机号码 */
	private ButtonBychuanshao set_phonenum_btncs;
	/** 显示我的二维码 */
	private ButtonBychuanshao show_my_qrcode;
	// 修改密码
	private ButtonBychuanshao set_modifypw_btncs;
	/** 我的个人信息list */
	private ListView set_myinformation_list;
	/** list内容的textview */
	private TextView listTextView;
	/** 整个scrollview */
	private ScrollView set_information_sv;

	/** 配置文件操作类 */
	private ConfigManger configManger;
	/** 数据库操作类 */
	private SqlDbMethod dbMethod;
	/** 获取资源工具类 */
	private ResGetHelper resGetHelper;
	/** tcp数据返回处理handler */
	private Tcp53MinaIoDisposeHandler tcp53MinaIoDisposeHandler;

	/** 选择头像dialog */
	private DialogBychuanshao bychuanshao;
	/** key == 我的信息主页item的名称 */
	private final static String BeginName = "beginName";
	/** 信息内容 */
	private final static String SomeThingsIn = "someThingsIn";
	/** 装载我的信息list */
	private SimpleAdapter adapter;
	/** 自己的基本信息 */
	private User user;
	/** 修改后的性别值 */
	private String sex = "";
	/** 修改后的头像值 */
	private String headimg = "";
	/** 点击选择后的bitmap */
	private Bitmap bitmap = null;

	/** 上传头像事件码 */
	private static final int upMyHeadimg = 101000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_set_myself_information);

		Log.i("----设置头像页面？", "是");
		// 初始化实例化
		configManger = ConfigManger.getInstance(getApplicationContext());
		dbMethod = SqlDbMethod.getInstance(getApplicationContext());
		resGetHelper = new ResGetHelper(getApplicationContext());
		// A fresh handler instance is created here, but its listener is attached only in onStart.
		// EUSR and SIGN replies therefore reach this screen's TcpCallback only after the activity
		// has started.
		tcp53MinaIoDisposeHandler = new Tcp53MinaIoDisposeHandler(
				getApplicationContext());

		// The order matters. FindView must run first because InitData writes into the views it
		// finds. showItems reads the user that InitData loaded, so the list shows blank rows when
		// no user row exists. An exception in any step is only logged, which leaves the screen
		// partly filled.
		try {
			// 初始化控件
			FindView();
			// 初始化数据
			InitData();
			// 设置完成，填充信息。
			showItems();
		} catch (Exception e) {
			android.util.Log.e(TAG, "onCreate: " + e.toString());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The listener is attached on every start so a callback is in place before the user can
		// sign in or change a field. It works on this activity's fields such as sex, headimg,
		// bitmap and listTextView.
		tcp53MinaIoDisposeHandler.setCallBackTcpLinstener(new TcpCallback());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only views that exist and have a background drawable are passed to RecycleImageView. Any
		// exception is logged so that destroy still completes.
		try {
			if (set_head_icon_imagv != null) {
				if (set_head_icon_imagv.getBackground() != null) {
					Filestool.RecycleImageView(set_head_icon_imagv);
				}
			}
			if (set_select_bg_btn != null) {
				if (set_select_bg_btn.getBackground() != null) {
					Filestool.RecycleImageView(set_select_bg_btn);
				}
			}
			if (set_information_imgv != null) {
				if (set_information_imgv.getBackground() != null) {
					Filestool.RecycleImageView(set_information_imgv);
				}
			}
		} catch (Exception e) {
			android.util.Log.e(TAG, "" + e.toString());
		}
	}

	/** 初始化控件 */
	private void FindView() {
		// 背景图片imgview
		set_information_imgv = (ImageView) findViewById(R.id.set_information_imgv);
		// 用户hand icon imgview
		set_head_icon_imagv = (ImageView) findViewById(R.id.set_head_icon_imagv);
		// 自己姓名
		font_selfName_tv = (TextView) findViewById(R.id.font_selfName_tv);
		// 签到总数
		set_font_sign_num_tv = (TextView) findViewById(R.id.set_font_sign_num_tv);
		// 上方个人签名
		set_selfsign_below_tv = (TextView) findViewById(R.id.set_selfsign_below_tv);
		// 个人签名
		set_signature_btncs = (ButtonBychuanshao) findViewById(R.id.set_signature_btncs);
		// 手机号码
		set_phonenum_btncs = (ButtonBychuanshao) findViewById(R.id.set_phonenum_btncs);
		// 密码
		set_modifypw_btncs = (ButtonBychuanshao) findViewById(R.id.set_modifypw_btncs);
		// 显示我的二维码
		show_my_qrcode = (ButtonBychuanshao) findViewById(R.id.show_my_qrcode);
		// 签到按钮
		set_sign_btn = (Button) findViewById(R.id.set_sign_btn);
		// 注册按钮监听事件
		set_signature_btncs.setOnClickListener(new btnClick());
		set_phonenum_btncs.setOnClickListener(new btnClick());
		set_sign_btn.setOnClickListener(new btnClick());
		set_modifypw_btncs.setOnClickListener(new btnClick());
		show_my_qrcode.setOnClickListener(new btnClick());
		// 我的个人信息list
		set_myinformation_list = (ListView) findViewById(R.id.set_myinformation_list);
		// 设置list item 的点击监听事件
		set_myinformation_list.setOnItemClickListener(new onlistItemclict());
		// 整个scrollview
		set_information_sv = (ScrollView) findViewById(R.id.set_information_sv);
		// 点击更改资料图片
		set_select_bg_btn = (ImageView) findViewById(R.id.set_select_bg_btn);
		set_select_bg_btn.setOnClickListener(new btnClick());
	}

	/** 初始化数据 */
	private void InitData() {

		// The subquery keeps only the largest _id for each userid, so this returns the newest
		// saved copy of the user that matches the stored UserId and Account. For example, if rows
		// 3 and 7 share a userid, only row 7 can match.
		List<User> listuser = dbMethod
				.SelectSQL(
						"select * from User u where u.userid =? and u.account =? and u._id in (select max(_id) from User uu group by uu.userid )",
						new String[] { configManger.getString("UserId"),
								configManger.getString("Account") },
						new User());
		// get(0) assumes that a non-null result holds at least one row.
		if (listuser != null) {
			user = listuser.get(0);
		}

		if (user != null) {
			set_signature_btncs.setText(user.getNote());
			set_selfsign_below_tv.setText(user.getNote());
			set_phonenum_btncs.setText(user.getMobile());
			font_selfName_tv.setText(user.getNickname());
			Filestool.setFakeBoldText(font_selfName_tv, true);

			// The head image has three cases. An empty value shows the rounded default drawable. A
			// path under the SD card path is uploaded again through upFile if the file still
			// exists. Any other value is fetched remotely and rounded in ResGetHeadimgCallback.
			if (!user.getHeadimg().equals("")) {
				if (user.getHeadimg().contains(Filestool.getSDPath())) {
					// Uploading the local file ends with an EUSR headimg request from
					// sendSelectheadfix, so the server copy is updated from the saved file.
					if (Filestool.isExists(user.getHeadimg()))
						upFile(user.getHeadimg());
				} else {
					// The listener is set before getHeadimg so that a callback exists when the
					// fetch delivers its bitmap.
					resGetHelper
							.setListening(new ResGetHeadimgCallback());
					resGetHelper.getHeadimg(user.getHeadimg(),
							set_head_icon_imagv);
				}
			} else {
				// The default head is rounded with getRoundedCornerBitmap, while remote images use
				// toRoundBitmap in the callback.
				set_head_icon_imagv.setImageBitmap(Filestool
						.getRoundedCornerBitmap(BitmapFactory.decodeResource(
								getResources(), R.drawable.default_head)));
			}
		}

		// Only the first Signin row for the account is shown. When the query returns no list the
		// counter reads "0".
		List<Signin> listSignins = dbMethod
				.SelectSQL(
						"select * from Signin s where s.account =? ",
						new String[] { configManger.getString("Account") },
						new Signin());
		if (listSignins != null) {
			set_font_sign_num_tv.setText(listSignins.get(0).getTotal());
		} else {
			set_font_sign_num_tv.setText("0");
		}

		// The head-icon click listener is registered here, after the image has been chosen, and
		// not in FindView. It is registered even when no user row was found.
		set_head_icon_imagv.setOnClickListener(new btnClick());
	}

	/** 重新显示背景、在重新显示onResume时，滚动整个ScrollView到顶部。 */
	@Override
	protected void onResume() {
		super.onResume();

		// 设置背景
		String sPath_bg = configManger
				.getString("informationBg");
		try {
			if (sPath_bg == "") {
				String sPathString = Filestool.getData(SetMyselfInformation.this)[0];
				set_information_imgv.setBackgroundDrawable(new BitmapDrawable(
						Filestool.getImageFromAssetsFile(SetMyselfInformation.this,
								sPathString)));
				configManger.setString("informationBg", sPathString);
			} else {
				set_information_imgv
						.setBackgroundDrawable(new BitmapDrawable(Filestool
								.getImageFromAssetsFile(SetMyselfInformation.this,
										sPath_bg)));
			}
		} catch (Exception e) {
			com.galvatro.android53kf.utils.Log.logD(TAG, "onResume: " + e.toString());
		}
		// The scroll to the top is posted 200 ms later instead of running immediately, and it uses
		// the shared runnable field below.
		Handler handler = new Handler();
		handler.postDelayed(runnable, 200);
	}

	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			set_information_sv.scrollTo(0, 0);
		}
	};

	/** 签到，发送SIGN命令和消息体 */
	private void startsendsign() {
		// Only the request is sent here. The counter and the Signin row are updated when the
		// Handler_SIGN reply reaches TcpCallback.
		MessageManager.sendJsonMessage(MessageManager
				.getSIGNbody(SetMyselfInformation.this));
	}

	/**
	 * 打开webView
	 * 
	 * @param Title
	 * @param url
	 */
	private void startWebView(String Title, String url) {
		Intent intent = new Intent(SetMyselfInformation.this, Web53client.class);
		intent.putExtra("IntentKeyTitle", Title);
		intent.putExtra("IntentKeyUrl", url);
		startActivity(intent);
	}

	/**
	 * The dialog is built once and reused. Both of its buttons share btnClick, which matches them
	 * by the ids dialog_btn01 and dialog_btn02.
	 */
	private DialogNotice getKfMpwDialog() {
		if (null == MpwKfDialog) {
			MpwKfDialog = new DialogNotice(SetMyselfInformation.this,
					R.style.DialogWithTwoBtn, 100, true);
			MpwKfDialog.setTitlText("客服修改密码");
			MpwKfDialog.setContentText("点击确定按钮，跳转到网页进行修改密码。");
			MpwKfDialog.getBtn01().setText("确认");
			MpwKfDialog.getBtn02().setText("取消");
			MpwKfDialog.getBtn01().setOnClickListener(new btnClick());
			MpwKfDialog.getBtn02().setOnClickListener(new btnClick());
		}
		return MpwKfDialog;
	}

	/**
	 * 修改密码
	 */
	private void startMPWActivity() {
		try {

			// The query is repeated when InitData left user null. If it is still null, getRole
			// below throws, and the exception is caught and logged.
			if (user == null) {
				List<User> listuser = dbMethod
						.SelectSQL(
								"select * from User u where u.userid =? and u.account =? and u._id in (select max(_id) from User uu group by uu.userid )",
								new String[] {
										configManger.getString("UserId"),
										configManger.getString("Account") },
								new User());
				if (listuser != null) {
					user = listuser.get(0);
				}
			}

			// A "kefu" role shows the confirm dialog that leads to a web page. A "putong" role
			// opens ModifypwActivity. Any other role does nothing.
			if ("kefu".equals(user.getRole())) {
				if (!getKfMpwDialog().isShowing()) {
					getKfMpwDialog().show();
				}
			} else if ("putong".equals(user.getRole())) {
				Intent intentStartMPW = new Intent(SetMyselfInformation.this,
						ModifypwActivity.class);
				startActivity(intentStartMPW);
			}

		} catch (Exception e) {
			android.util.Log.e(TAG, "startMPWActivity:" + e.toString());
		}

	}

	/** 选择更改自己个人信息背景 */
	private void startInformationBgActivity() {
		Intent intent = new Intent(SetMyselfInformation.this,
				InformationBg.class);
		startActivity(intent);
	}

	/** 显示选择头像dialog */
	private void showHeadIconDialog() {
		// A new dialog is created on every call and stored in the same field as the sex dialog.
		// Each listener dismisses whichever dialog that field holds at the time.
		bychuanshao = new DialogBychuanshao(SetMyselfInformation.this,
				R.style.HeadiconDialog, 10, true);
		bychuanshao.setOnClickLintener(new DialogHeadIconListener());
		bychuanshao.show();
	}

	/** 显示选择性别dialog */
	private void showSelectSexDialog(String sex) {
		// The current text of the sex row is passed in so the dialog can reflect it. Button
		// choices are handled by DialogSelectSexListener.
		bychuanshao = new DialogBychuanshao(SetMyselfInformation.this,
				R.style.HeadiconDialog, 20, true, sex);
		bychuanshao.setOnClickLintener(new DialogSelectSexListener());
		bychuanshao.show();
	}

	/** 选择性别dialog监听事件 */
	class DialogSelectSexListener implements DialogBychuanshao.OnClickListener {

		/**
		 * Button 1 requests "M", button 2 requests "F", and button 3 only closes the dialog.
		 */
		@Override
		public void onBtn01Click() {
			bychuanshao.dismiss();
			// 修改性别时发送tcp请求
			sendSelectSexfix("M");
		}

		@Override
		public void onBtn02Click() {
			bychuanshao.dismiss();
			// 修改性别时发送tcp请求
			sendSelectSexfix("F");
		}

		@Override
		public void onBtn03Click() {
			bychuanshao.dismiss();
		}

	}

	/** 修改性别时发送修改请求 */
	private void sendSelectSexfix(String sex) {
		// The value is kept because the EUSR reply branch for sex writes this stored field, not a
		// value from the response, to the database and the row.
		this.sex = sex;
		MessageManager.sendJsonMessage(MessageManager
				.getEUSRbody(SetMyselfInformation.this,
						"sex", sex));
	}

	/** 网络上传或压缩完上传头像发送修改请求 */
	private void sendSelectheadfix(String path) {
		// The full path is kept in headimg. The request sends it with the fixed image-host prefix
		// removed, and the reply handler removes the same prefix before writing the database and
		// the file name.
		headimg = path;
		// 修改头像时发送tcp请求
		MessageManager.sendJsonMessage(MessageManager
				.getEUSRbody(SetMyselfInformation.this,
						"headimg", path.replace(
								"http://images.example/", "")));
	}

	/** 编辑我的个性签名 */
	private void startmySignature() {
		Intent intentstartmySignatureActivity = new Intent();
		intentstartmySignatureActivity.setClass(SetMyselfInformation.this,
				SetMysignature.class);
		// The current signature is passed in. The edited value comes back under the same extra key
		// with request code 1001.
		intentstartmySignatureActivity.putExtra("mysignature",
				set_signature_btncs.getText());
		startActivityForResult(intentstartmySignatureActivity,
				1001);
	}

	/** 编辑联系电话 */
	private void startmyphonenum() {
		Intent intentstartmyphonenumActivity = new Intent();
		intentstartmyphonenumActivity.setClass(SetMyselfInformation.this,
				SetMyphonenum.class);
		intentstartmyphonenumActivity.putExtra("setPhoneNum",
				set_phonenum_btncs.getText());
		startActivityForResult(intentstartmyphonenumActivity,
				1002);
	}

	/** 编辑昵称 */
	private void startmynickname(String s) {
		// Nickname (1006), area (1008) and email (1009) share the extra key
		// "save_listmyinformation", so onActivityResult handles all three in one case.
		Intent intentstartmynicknameActivity = new Intent();
		intentstartmynicknameActivity.setClass(SetMyselfInformation.this,
				SetMyNickname.class);
		intentstartmynicknameActivity.putExtra(
				"save_listmyinformation", s);
		startActivityForResult(intentstartmynicknameActivity,
				1006);
	}

	/** 编辑所在地域 */
	private void startmyarea(String s) {
		Intent intentstartmyareaActivity = new Intent();
		intentstartmyareaActivity.setClass(SetMyselfInformation.this,
				SetMyArea.class);
		intentstartmyareaActivity.putExtra(
				"save_listmyinformation", s);
		startActivityForResult(intentstartmyareaActivity,
				1008);
	}

	/** 编辑邮箱 */
	private void startmyemail(String s) {
		Intent intentstartmyemailActivity = new Intent();
		intentstartmyemailActivity.setClass(SetMyselfInformation.this,
				SetMyEmail.class);
		intentstartmyemailActivity.putExtra(
				"save_listmyinformation", s);
		startActivityForResult(intentstartmyemailActivity,
				1009);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		com.galvatro.android53kf.utils.Log.logD(TAG, "requestcode:" + requestCode);
		com.galvatro.android53kf.utils.Log.logD(TAG, "resultCode:" + resultCode);

		// Request codes: 1001 signature, 1002 phone, 1003 gallery pick, 1004 camera shot, 1005
		// crop of the camera file, 1006/1008/1009 list editors, and 1011 crop that returns data.
		switch (requestCode) {
		case 1001:
			if (resultCode == RESULT_OK) {
				// With RESULT_OK, data is expected to be non-null here.
				String s = data.getStringExtra("mysignature");
				com.galvatro.android53kf.utils.Log.logD(TAG, s);
				set_signature_btncs.setText(s);
				set_selfsign_below_tv.setText(s);
			}
			break;
		case 1002:
			if (resultCode == RESULT_OK) {
				String s = data.getStringExtra("setPhoneNum");
				com.galvatro.android53kf.utils.Log.logD(TAG, s);
				set_phonenum_btncs.setText(s);
			}
			break;

		case 1003:
			if (resultCode == RESULT_OK) {
				try {
					// If the picker returned a bitmap in "data", it is inserted into MediaStore to
					// get a Uri. Otherwise the content Uri from the result is used. Both paths go
					// to startPhotoZoom, which answers with 1011.
					bitmap = data.getParcelableExtra("data");
					if (bitmap == null) {
						// "data" is null.
						Uri uri = data.getData();
						startPhotoZoom(uri);
					} else {
						// "data" is not null.
						Uri uri = Uri.parse(MediaStore.Images.Media
								.insertImage(getContentResolver(), bitmap,
										null, null));
						startPhotoZoom(uri);
					}
				} catch (Exception e) {
					android.util.Log.e(TAG, "本地图片上传头像" + e.toString());
				}
			}
			break;

		case 1004:
			if (resultCode == RESULT_OK) {
				// The camera wrote to saveUri, which getTempUri set before launch. The 124x124
				// crop writes back to the same Uri and returns 1005.
				cropImageUri(saveUri, 124, 124);
			}
			break;
		case 1005:
			// The cropped file is uploaded first. The decoded bitmap is kept for display once the
			// headimg reply arrives.
			if (saveUri != null) {
				if (resultCode == RESULT_OK) {
					try {
						String filePath = saveUri.getPath();
						upFile(filePath);
						bitmap = Filestool
								.decodeUriAsBitmap(SetMyselfInformation.this,
										saveUri);
					} catch (Exception e) {
						android.util.Log.e(TAG, "save head error! " + e.toString());
					}
				}
			}
			break;
		case 1006:
		case 1008:
		case 1009:
			if (resultCode == RESULT_OK) {
				// listTextView is the row tapped last. Only an area result sends an EUSR request
				// here. Nickname and email results change only the row text.
				String s = data.getStringExtra("save_listmyinformation");
				com.galvatro.android53kf.utils.Log.logD(TAG, s);
				listTextView.setText(s);
				// 修改地域时发送tcp请求
				if (requestCode == 1008) {
					MessageManager.sendJsonMessage(MessageManager.getEUSRbody(SetMyselfInformation.this, "area", s));
				}
			}
			break;
		case 1011:
			if (resultCode == RESULT_OK && data != null) {
				// The 1011 result is accepted only when data is present, because setPic reads its
				// extras.
				setPic(data);
			}
			break;
		default:
			break;
		}
	}

	/** 把InputStream写入临时图片文件 */
	public File inputstreamtofile(InputStream ins) {
		// The stream is copied in 8192-byte chunks into the file from getTempFile, which
		// overwrites temp.jpg. Any exception is printed and the file is still returned.
		File file = getTempFile();
		try {
			OutputStream os = new FileOutputStream(file);
			int bytesRead = 0;
			byte[] buffer = new byte[8192];
			while ((bytesRead = ins.read(buffer, 0, 8192)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
			os.close();
			ins.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * 解决拍照截取操作
	 * 
	 * @param uri
	 * @param outputX
	 * @param outputY
	 */
	private void cropImageUri(Uri uri, int outputX, int outputY) {
		// The crop is launched only when Tempphoto exists. getTempFile creates it while getTempUri
		// runs, before the camera starts.
		if (Tempphoto != null && Tempphoto.exists()) {
			//  调用系统裁剪程序开始
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1); // 正方形
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", outputX); // 裁剪区的宽
			intent.putExtra("outputY", outputY); // 裁剪区的高
			intent.putExtra("scale", true);
			// The crop output goes to the same Uri, replacing the camera photo. Because
			// return-data is false, the result is read from that file in case 1005.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			intent.putExtra("return-data", false);
			intent.putExtra("outputFormat",
					Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true); // face detection
			startActivityForResult(intent,
					1005);
		}
	}

	private Uri saveUri;
	private File Tempphoto;
	private static final String TEMP_PHOTO_FILE = "temp.jpg";

	private Uri getTempUri() {
		// saveUri is remembered so that cases 1004 and 1005 can find the photo after the camera
		// and crop activities return.
		saveUri = Uri.fromFile(getTempFile());
		return saveUri;
	}

	/**
	 * 生成图片
	 * 
	 * @return 生成的图片文件，SD卡未挂载时为null
	 */
	private File getTempFile() {
		// The local variable shadows the field. The field is set only when the SD card is mounted,
		// and the method returns null otherwise. A failed createNewFile shows a toast but still
		// returns the File. An existing temp.jpg is reused.
		File Tempphoto = null;
		if (isSDCARDMounted()) {
			this.Tempphoto = new File(Environment.getExternalStorageDirectory(),
					TEMP_PHOTO_FILE);
			try {
				this.Tempphoto.createNewFile();
			} catch (IOException e) {
				android.util.Log.e(TAG, "getTempFile :" + e.toString());
				Filestool.ShowToast(SetMyselfInformation.this, "图片生成失败");
			}
			Tempphoto = this.Tempphoto;
		}
		return Tempphoto;
	}

	/**
	 * 判断SD卡是否挂载
	 * 
	 * @return
	 */
	private boolean isSDCARDMounted() {
		// Only the MEDIA_MOUNTED state counts as usable.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	class DialogHeadIconListener implements DialogBychuanshao.OnClickListener {
		@Override
		public void onBtn01Click() {
			bychuanshao.dismiss();
			// 拍照
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full-size picture to the temp Uri and returns 1004. The
			// gallery path below returns 1003 instead.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
			startActivityForResult(intent,
					1004);
		}

		@Override
		public void onBtn02Click() {
			bychuanshao.dismiss();
			// 相册
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent,
					1003);
		}

		@Override
		public void onBtn03Click() {
			bychuanshao.dismiss();
		}
	}

	class btnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// One listener class serves the page views and the password dialog's buttons,
			// dispatching on the view id.
			switch (v.getId()) {
			case R.id.set_select_bg_btn:
				startInformationBgActivity();
				break;
			case R.id.set_head_icon_imagv:
				showHeadIconDialog();
				break;
			case R.id.set_sign_btn:
				startsendsign();
				break;
			case R.id.set_signature_btncs:
				startmySignature();
				break;
			case R.id.show_my_qrcode:
				Intent startQrcode = new Intent(SetMyselfInformation.this,
						ShowQrcodeActivity.class);
				startActivity(startQrcode);
				break;
			case R.id.set_phonenum_btncs:
				startmyphonenum();
				break;
			case R.id.set_modifypw_btncs:
				// 进入修改密码界面
				startMPWActivity();
				break;
			case R.id.dialog_btn01:
				// Confirm opens the password web page, then closes the dialog. Cancel only closes
				// it.
				startWebView("修改密码", "http://www.service.example/?controller=login");
				if (getKfMpwDialog().isShowing()) {
					getKfMpwDialog().dismiss();
				}
				break;
			case R.id.dialog_btn02:
				if (getKfMpwDialog().isShowing()) {
					getKfMpwDialog().dismiss();
				}
				break;
			default:
				break;
			}
		}
	}

	/** tcp请求返回处理 */
	class TcpCallback implements Tcp53MinaIoDisposeHandler.CallBackTcpLinstener {
		@Override
		public void handleCallBack(int Handler_CMD, Object message) {
			switch (Handler_CMD) {
			case Tcp53MinaIoDisposeHandler.Handler_EUSR:// 修改自己的信息tcp请求的响应
				// The response tells which field changed. headimg and sex are checked separately,
				// and each applies the value kept by sendSelectheadfix or sendSelectSexfix, not a
				// value read from the response. The area is taken from the response.
				Tcp53EUSRResponse tcp53eusrResponse = (Tcp53EUSRResponse) message;
				// 判断修改完成后的项
				if (tcp53eusrResponse.getDetail().getChanged().getHeadimg() != null) {
					// 修改完成后，修改头像
					try {
						com.galvatro.android53kf.utils.Log.logD(TAG, "CallBackTcpLinstener");
						// The database stores the path without the host prefix. If headimg is that
						// prefix followed by "x.jpg", the row gets "x.jpg" and the bitmap is saved
						// as Constants.path_head + "x.jpg". The image view changes only if savePic
						// succeeds.
						boolean b = dbMethod.execSQL(
								"update User set headimg = ? where userid =?",
								new String[] {
										headimg.replace("http://images.example/", ""),
										configManger.getString("UserId") });
						// 数据库修改完成后，显示修改头像imgv
						if (b) {
							Filestool.ShowToast(SetMyselfInformation.this, "修改成功");
							if (Filestool
									.savePic(
											bitmap,
											Constants.path_head
													+ headimg
															.replace(
																	"http://images.example/",
																	""))) {
								set_head_icon_imagv.setImageBitmap(Filestool
										.getRoundedCornerBitmap(bitmap));
							}
						} else {
							Filestool.ShowToast(SetMyselfInformation.this, "修改失败");
						}
					} catch (Exception e) {
						android.util.Log.e(TAG, "TcpHeadimgCallback "
								+ e.toString());
					}
				}

				// 判断修改完成后的项
				if (tcp53eusrResponse.getDetail().getChanged().getSex() != null) {
					// 修改完成后，修改性别
					com.galvatro.android53kf.utils.Log.logD(TAG, "CallBackTcpLinstener");
					// This updates listTextView, which is the sex row because the sex dialog opens
					// only from that row. Codes other than "M" or "F" leave the row text as it is.
					boolean b = dbMethod.execSQL(
							"update User set sex = ? where userid =?",
							new String[] { sex,
									configManger.getString("UserId") });
					if (b) {
						Filestool.ShowToast(SetMyselfInformation.this, "修改成功");
						if (sex.equals("M")) {
							listTextView.setText("男");
						} else if (sex.equals("F")) {
							listTextView.setText("女");
						}
					} else {
						Filestool.ShowToast(SetMyselfInformation.this, "修改失败");
					}
				}

				// 修改完成后，修改地域
				if (tcp53eusrResponse.getDetail().getChanged().getArea() != null) {
					// No toast is shown for the area, and the row text was already set in
					// onActivityResult before the request was sent.
					dbMethod.execSQL("update User set area = ? where userid =?",
							new String[] { tcp53eusrResponse.getDetail().getChanged().getArea(),
									configManger.getString("UserId") });
				}
				break;
			case Tcp53MinaIoDisposeHandler.Handler_SIGN:// 执行签到请求后的响应
				Signin signin = new Signin();
				signin.setAccount(configManger.getString("Account"));
				// message holds the new sign-in total. It is stored in the account's Signin row and shown
				// only if the insert succeeds.
				signin.setTotal(message.toString());
				boolean bool = SqlDbSignin.getInstance(
						SetMyselfInformation.this.getApplicationContext()).insert(
						signin);
				// The counter and the toast depend on the insert result.
				if (bool) {
					set_font_sign_num_tv.setText(message.toString());
					Filestool.ShowToast(SetMyselfInformation.this, "签到成功");
				}
				break;
			default:
				break;
			}
		}
	}

	/** 插入用户头像 的网络返回接口实现类。 */
	class UphttpResCallback implements UphttpResHelper.UpHttpResCallBackLinstener {
		@Override
		public void UphttpCallback(int request, UphttpResMessage uphttpResMessage) {
			// Only the upMyHeadimg code is handled. A null message shows a toast, and otherwise
			// the server's new path goes into sendSelectheadfix.
			switch (request) {
			case upMyHeadimg:
				if (uphttpResMessage == null) {
					// 没有从网络获取到数据
					Filestool.ShowToast(SetMyselfInformation.this,
							"上传失败");
					return;
				}
				sendSelectheadfix(uphttpResMessage.getNewPath());
				break;
			default:
				break;
			}
		}
	}

	/** 获取网络头像图片的网络返回接口实现类。 */
	class ResGetHeadimgCallback implements ResGetHelper.ResGetHelperListening {
		@Override
		public void ResCallback(Object object, ImageView view) {
			// 判断数据
			if (object != null) {
				try {
					Bitmap bitmapHeadimg = (Bitmap) object;
					view.setImageBitmap(Filestool
							.toRoundBitmap(bitmapHeadimg));
				} catch (Exception e) {
					android.util.Log.e(TAG, " ResGetHeadimgCallback :"
							+ e.toString());
				}
			}
		}
	}

	class onlistItemclict implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The row's value view is captured on every tap. Later results, such as editor returns
			// and the sex reply, write into this view.
			listTextView = (TextView) view.findViewById(R.id.item_list_tv);
			// The positions follow the content order in getListContent: nickname, sex, area,
			// email.
			switch (position) {
			// 昵称
			case 0:
				startmynickname(listTextView.getText().toString());
				break;
			// 性别
			case 1:
				showSelectSexDialog(listTextView.getText().toString());
				break;
			// 所在地域
			case 2:
				startmyarea(listTextView.getText().toString());
				break;
			// 邮箱
			case 3:
				startmyemail(listTextView.getText().toString());
				break;
			default:
				break;
			}
		}

	}

	/** 显示item list 业务逻辑 */
	private void showItems() {
		// simpleadapter（数据源）
		adapter = new SimpleAdapter(this, getData(),
				R.layout.item_list_setmyinformation, new String[] { BeginName,
						SomeThingsIn }, new int[] {
						R.id.item_list_before_tv, R.id.item_list_tv });
		// 绑定适配器
		set_myinformation_list.setAdapter(adapter);
		Filestool.setListViewHeightBasedOnChildren(set_myinformation_list);
	}

	/** 内容填充 */
	private List<Map<String, Object>> getData() {
		// 将所授数据存进集合中
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// 返回array,获取所授标题和隐藏域
		String[] listName = getResources().getStringArray(
				R.array.set_myinformation_list_array);
		// The string array must have no more than four entries, since getListContent returns four
		// values. getListContent is rebuilt on every pass of the loop.
		for (int i = 0; i < listName.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			// 把所授数据放入Map集合中，便于适配器调用
			map.put(BeginName, listName[i]);
			map.put(SomeThingsIn, getListContent()[i]);
			list.add(map);
		}
		return list;
	}

	/** item list 数据 */
	private String[] getListContent() {
		String content[] = null;
		if (user != null) {

			String mysex = "";
			// "M" maps to 男, "F" maps to 女, and any other code shows an empty string.
			String mysexcode = user.getSex();
			if (mysexcode.equals("M")) {
				mysex = "男";
			} else if (mysexcode.equals("F")) {
				mysex = "女";
			}

			// The order here fixes the row positions that onlistItemclict switches on.
			content = new String[] { user.getNickname(), mysex, user.getArea(),
					user.getEmail() };
		} else {
			content = new String[] { "", "", "", "" };
		}
		return content;
	}

	public void startPhotoZoom(Uri uri) {

		// This is the gallery crop: a 1:1 crop at 124x124 with return-data true. The bitmap comes
		// back in the extras and is handled by setPic through 1011.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 124);
		intent.putExtra("outputY", 124);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 1011);
	}

	/**
	 * 上传用户头像
	 * 
	 * @param path 照片的路径。
	 */
	private void upFile(final String path) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {

				try {
					// The upload runs on a new thread. On a non-empty response, the "fileName"
					// value from the JSON is passed to sendSelectheadfix from that thread. An
					// empty response shows "修改失败".
					String response = (new Upload()).Uploading(path, 1);
					if (!TextUtils.isEmpty(response)) {
						try {// 上传成功
							JSONObject jsobj = new JSONObject(response);
							String fileName = jsobj.getString("fileName");
							sendSelectheadfix(fileName);
							com.galvatro.android53kf.utils.Log.v(TAG, "上传" + fileName);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {// 上传失败
						Filestool.ShowToast(SetMyselfInformation.this, "修改失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * 对图片进行压缩
	 * 
	 * @param image
	 * @return
	 */
	public Bitmap getCompressedBitmap(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Two JPEG passes at quality 10 are followed by subsampling. The bounds-only decode reads
		// the size, getSampleSize picks a factor for 480x800, and the final decode returns the
		// sampled bitmap.
		image.compress(Bitmap.CompressFormat.JPEG, 10, baos);// 质量压缩方法，把压缩后的数据存放到baos中
		if (baos.toByteArray().length / 1024 > 1024) {// 判断如果图片大于1M,进行压缩避免在生成图片（BitmapFactory.decodeStream）时溢出
			baos.reset();// 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, 10, baos);// 再次压缩，把压缩后的数据存放到baos中
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(
				baos.toByteArray());
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled, and the returned
		// bitmap is null.
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
		newOpts.inJustDecodeBounds = false;
		newOpts.inSampleSize = getSampleSize(newOpts, 480, 800);
		// A new stream is needed because the bounds pass consumed the previous one.
		isBm = new ByteArrayInputStream(baos.toByteArray());
		bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
		baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 10, baos);// 压缩好比例大小后再进行质量压缩
		return bitmap;
	}

	public int getSampleSize(BitmapFactory.Options options, int destWidth,
			int destHeight) {
		// 获得图片的宽高
		int height = options.outHeight;
		int width = options.outWidth;
		int sampleSize = 1;
		// Example: a 1920x1080 image gives heightRatio round(1080/800)=1 and widthRatio
		// round(1920/480)=4, so the smaller value, 1, is used. A 4000x3000 image gives 4 and 8, so
		// the result is 4.
		if (height > destHeight || width > destHeight) {
			// 计算出实际宽高和目标宽高的比例
			int heightRatio = Math.round((float) height / (float) destHeight);
			int widthRatio = Math.round((float) width / (float) destWidth);
			// 选择宽和高中最小的比例作为inSampleSize的比例
			sampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		// This guards against a ratio that rounds to zero. For example, width 200 and height 900
		// give widthRatio round(0.42)=0, so the result is reset to 1.
		if (sampleSize <= 0) {
			sampleSize = 1;
		}
		return sampleSize;
	}

	/**
	 * 保存裁剪之后的图片数据
	 * 
	 * @param picdata
	 */
	private void setPic(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			// The crop bitmap from "data" is rounded and written to the temp file, and that file
			// is uploaded. The rounded bitmap stays in the field for display when the headimg
			// reply arrives.
			bitmap = extras.getParcelable("data");
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
			bitmap = Filestool.toRoundBitmap(bitmap);
			File file = inputstreamtofile(Filestool.Bitmap2InputStream(bitmap));
			String filePath = file.getPath();
			// 把裁剪好的照片上传给服务器。
			upFile(filePath);
		}
	}
}
