/*
 * Lets the user edit their personal signature. It is pre-filled from the SaveName extra. A
 * non-empty trimmed signature is sent as an EUSR request under key "note". When the TCP handler
 * reports Handler_EUSR, the callback writes the signature to the User table's note column and
 * hands it back to the caller. The signature field links the save click to that callback.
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

/**
 * 设置-我的资料-个性签名设置
 */
public class SetMysignature extends MainFragmentActivity {
    private static final String TAG = "SetMysignature";
    /**
     * Same key for the value received on start and the value returned on finish.
     */
    public static final String SaveName="mysignature";
    private ConfigManger configManger;
    private SqlDbMethod dbMethod;
    private Tcp53MinaIoDisposeHandler tcp53MinaIoDisposeHandler;
    private EditTextLimitByWord set_mysignature_edt;
    /**
     * Assigned by the save click; TcpSignatureCallback reads it once the server confirms.
     */
    private String signature ;
    private static final String key="note";//修改个性签名

    @SuppressWarnings("deprecation")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_mysignature);
        configManger = ConfigManger.getInstance(this);
        dbMethod = SqlDbMethod.getInstance(this);
        tcp53MinaIoDisposeHandler = new Tcp53MinaIoDisposeHandler(this);
        // Registering the reply callback before the save button means a confirmation always has a
        // listener.
        tcp53MinaIoDisposeHandler.setCallBackTcpLinstener(new TcpSignatureCallback());
		FindView();
	}
	
	//////设置Title标题
	private void FindView(){
		fragmentTitle.registeredLinstener(new fragmentSavebtn());
        set_mysignature_edt = (EditTextLimitByWord)findViewById(R.id.set_mysignature_edt);
        set_mysignature_edt.setText(getDataIntent());
	}

    /**
     * 上个页面传来的数据
     */
    private String getDataIntent(){
        return getIntent().getStringExtra(SaveName);
    }

    /**
     * 保存
     */
    class  fragmentSavebtn implements fragmentTitle.onSaveBtnClickListener{

        @Override
        public void onSaveBtnClick() {
            Log.logD(TAG, "回调保存按钮-个性签名");
             // Trimmed so that whitespace-only input has length 0 and is rejected.
             signature = set_mysignature_edt.getText().trim();
            if(signature.length()>0){
                // Only the server request is made here; local storage waits for the reply.
                MessageManager.sendJsonMessage(MessageManager.getEUSRbody(SetMysignature.this, key, signature));
            }else {
                Filestool.ShowToast(SetMysignature.this, "请重新输入");
            }
        }
    }

    class TcpSignatureCallback implements Tcp53MinaIoDisposeHandler.CallBackTcpLinstener{
		@Override
		public void handleCallBack(int Handler_CMD, Object message) {
			switch (Handler_CMD) {
			case Tcp53MinaIoDisposeHandler.Handler_EUSR:
				// The reply payload is unused; the current signature goes into the note column of
				// the row for "UserId".
				Log.logD(TAG, "CallBackTcpLinstener");
				//更新本地数据个性签名
				boolean updated=dbMethod.execSQL("update User set note = ? where userid =?", 
						new String[]{signature,configManger.getString("UserId")});
				
				if(updated){
					Filestool.ShowToast(SetMysignature.this, "修改成功");
				}else {
					Filestool.ShowToast(SetMysignature.this, "修改失败");
				}
				// RESULT_OK with the signature is sent back even when the update failed.
				Intent intent =new Intent();
				intent.putExtra(SaveName, signature);
				setResult(RESULT_OK, intent);
				finish();
				break;

			default:
				break;
			}
		}
	}
}
