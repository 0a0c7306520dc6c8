/*
 * Lets the user edit their mobile number. The number is read from and returned under the SaveName
 * extra. On save the text must match an 11-digit mainland-style mobile pattern before an EUSR
 * request with key "mobile" is sent. The Handler_EUSR callback later stores the number in the
 * local User table, shows a toast, and finishes with the number as the result. phoneNum holds the
 * value between the click and the callback.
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
 * 设置-我的资料-手机号码设置
 */
public class SetMyphonenum extends MainFragmentActivity {
    private static final String TAG = "SetMyphonenum";
    /**
     * One key names both the incoming extra that pre-fills the editor and the result extra set on
     * finish.
     */
    public static final String SaveName="setPhoneNum";
    /**
     * Set on each save click and read by TcpPhoneCallback, so the callback writes whatever was
     * last submitted.
     */
    private String phoneNum ;//手机号
    private ConfigManger configManger;
    private SqlDbMethod dbMethod;
    private Tcp53MinaIoDisposeHandler tcp53MinaIoDisposeHandler;
    private EditTextLimitByWord set_myphonenum_edt;
    /**
     * Field key passed to getEUSRbody with the number.
     */
    private static final String key="mobile";//电话

    @SuppressWarnings("deprecation")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_myphonenum);
        configManger = ConfigManger.getInstance(this);
        dbMethod = SqlDbMethod.getInstance(this);
        tcp53MinaIoDisposeHandler = new Tcp53MinaIoDisposeHandler(this);
        tcp53MinaIoDisposeHandler.setCallBackTcpLinstener(new TcpPhoneCallback());
		FindView();
	}
	
	//////设置Title标题
	private void FindView(){
		fragmentTitle.registeredLinstener(new fragmentSavebtn());
        set_myphonenum_edt= (EditTextLimitByWord) findViewById(R.id.set_myphonenum_edt);
        set_myphonenum_edt.setText(getDataIntent());
	}

    /**
     * 上个页面传来的信息
     */
    private String getDataIntent(){
        return  getIntent().getStringExtra(SaveName);
    }

    /**
     * 保存
     */
    class  fragmentSavebtn implements fragmentTitle.onSaveBtnClickListener{

        @Override
        public void onSaveBtnClick() {
            Log.logD(TAG, "回调保存按钮-手机号码");
            // Not trimmed, so a trailing space fails the pattern below.
            phoneNum=set_myphonenum_edt.getText().toString();
            // Accepts 13x, 17x, 15x except 154, and 180 or 185–189, each followed by exactly eight
            // digits. For example, "13812345678" matches as "138" plus "12345678", while
            // "15412345678" fails.
            boolean isPhone =Pattern.matches("^((13[0-9])|(17[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$", phoneNum);
            if(!isPhone ){
                Filestool.ShowToast(SetMyphonenum.this, "请输入正确的手机号码");
            }else {
                // Request only; the database update and the activity result happen when
                // Handler_EUSR arrives.
                MessageManager.sendJsonMessage(MessageManager.getEUSRbody(SetMyphonenum.this, key, phoneNum));
            }
        }
    }

    class TcpPhoneCallback implements Tcp53MinaIoDisposeHandler.CallBackTcpLinstener{
		@Override
		public void handleCallBack(int Handler_CMD, Object message) {
			switch (Handler_CMD) {
			case Tcp53MinaIoDisposeHandler.Handler_EUSR:
				// The message object is not examined; the number saved in phoneNum goes into the
				// User row for the configured "UserId".
				Log.logD(TAG, "CallBackTcpLinstener");
				//更新本地数据手机号码
				boolean updated=dbMethod.execSQL("update User set mobile = ? where userid =?", 
						new String[]{phoneNum,configManger.getString("UserId")});
				
				if(updated){
					Filestool.ShowToast(SetMyphonenum.this, "修改成功");
				}else {
					Filestool.ShowToast(SetMyphonenum.this, "修改失败");
				}
				Intent intent =new Intent();
				// The number is returned with RESULT_OK whatever the update returned.
				intent.putExtra(SaveName, phoneNum);
				setResult(RESULT_OK, intent);
				finish();
				break;

			default:
				break;
			}
		}
	}
}
