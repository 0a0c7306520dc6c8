/*
 * Lets the user edit their email address. The screen is filled from the "save_listmyinformation"
 * intent extra. The title bar's save button checks the text against a regex and sends an EUSR
 * request through MessageManager. The TCP handler's Handler_EUSR callback then writes the value to
 * the local User table and returns it to the caller. The email field links the two steps: the save
 * click sets it and the later callback reads it, so the callback relies on a save having run
 * first.
 */
package com.galvatro.android53kf.activity.set;

import android.content.Intent;
import android.os.Bundle;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.Tcp53Service.MessageManager;
import com.galvatro.android53kf.Tcp53Service.Tcp53MinaIoDisposeHandler;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.activity.fragment.fragmentTitle;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.utils.Log;
import com.galvatro.android53kf.widget.EditTextLimitByWord;

import java.util.regex.Pattern;

/**
 * 设置-我的资料-Email设置
 */
public class SetMyEmail extends MainFragmentActivity {
    private static final String TAG = "SetMyEmail";
    private ConfigManger configManger;
    private SqlDbMethod dbMethod;
    private Tcp53MinaIoDisposeHandler tcp53MinaIoDisposeHandler;
    private EditTextLimitByWord set_myemail_edt;
    /**
     * Assigned on every save click, before validation, so it holds the last typed text even when
     * that text was rejected.
     */
    private String email;//EMAIL
    /**
     * Passed to getEUSRbody as the field key alongside the new value.
     */
    private static final String key="email";//修改Email

    @SuppressWarnings("deprecation")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_my_email);
        configManger = ConfigManger.getInstance(this);
        dbMethod = SqlDbMethod.getInstance(this);
        // This screen's own handler; server replies for this edit reach the activity through the
        // callback registered on it.
        tcp53MinaIoDisposeHandler = new Tcp53MinaIoDisposeHandler(this);
        tcp53MinaIoDisposeHandler.setCallBackTcpLinstener(new TcpEmailCallback());
		FindView();
	}
	
	//////设置Title标题
	private void FindView(){
		// Registered through a static fragmentTitle method, not on a view found in this layout.
		fragmentTitle.registeredLinstener(new fragmentSavebtn());
        set_myemail_edt = (EditTextLimitByWord)findViewById(R.id.set_myemail_edt);
        // getStringExtra returns null when the caller supplied no "save_listmyinformation" extra.
        set_myemail_edt.setText(getDataIntent());
	}

    /**
     * 上个页面传来的信息
     */
    private String getDataIntent(){
        return  getIntent().getStringExtra("save_listmyinformation");
    }

    /**
     * 保存
     */
    class  fragmentSavebtn implements fragmentTitle.onSaveBtnClickListener{

        @Override
        public void onSaveBtnClick() {
            Log.logD(TAG, "回调保存按钮-邮件");
            email = set_myemail_edt.getText();
            String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
            // Pattern.matches must match the whole string, and the text is not trimmed, so
            // surrounding spaces make it fail.
            boolean isEmail = Pattern.matches(regex,email);
            if(isEmail ){
            	// Only sends the request; the database write and the activity result wait for the
            	// server reply in TcpEmailCallback.
            	MessageManager.sendJsonMessage(MessageManager.getEUSRbody(SetMyEmail.this, key, email));
            }else {
            	Filestool.ShowToast(SetMyEmail.this, "输入邮箱格式有误");
            }

        }
    }

    class TcpEmailCallback implements Tcp53MinaIoDisposeHandler.CallBackTcpLinstener{
		@Override
		public void handleCallBack(int Handler_CMD, Object message) {
			switch (Handler_CMD) {
			case Tcp53MinaIoDisposeHandler.Handler_EUSR:
				// The message argument is not read; Handler_EUSR alone triggers writing the stored
				// email into the User row for ConfigManger's "UserId".
				Log.logD(TAG, "CallBackTcpLinstener");
				//更新本地数据邮箱
				boolean updated=dbMethod.execSQL("update User set email = ? where userid =?", 
						new String[]{email,configManger.getString("UserId")});
				
				if(updated){
					Filestool.ShowToast(SetMyEmail.this, "修改成功");
				}else {
					Filestool.ShowToast(SetMyEmail.this, "修改失败");
				}
				// RESULT_OK and the new email are returned whether the local update succeeded or
				// not.
				Intent intent =new Intent();
				intent.putExtra("save_listmyinformation",email);
				setResult(RESULT_OK, intent);
				finish();
				break;

			default:
				break;
			}
		}
	}
}
