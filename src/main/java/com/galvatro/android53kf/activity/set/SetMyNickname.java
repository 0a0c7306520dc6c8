/*
 * Lets the user edit their nickname. The current value arrives in the "save_listmyinformation"
 * extra. The save button sends a trimmed, non-empty nickname to the server as an EUSR request.
 * When the TCP handler reports Handler_EUSR, the callback updates the local User row and returns
 * the nickname to the caller. The nickname field carries the value from the click to the callback.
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
 * 设置-我的资料-昵称设置
 */
public class SetMyNickname extends MainFragmentActivity {
    private static final String TAG = "SetMyNickname";
    private ConfigManger configManger;
    private SqlDbMethod dbMethod;
    private Tcp53MinaIoDisposeHandler tcp53MinaIoDisposeHandler;
    private EditTextLimitByWord set_mynickname_edt;
    /**
     * Written by the save click and read by TcpNicknameCallback after the server replies.
     */
    private String nickname ;//昵称
    private static final String key="nickname";//修改昵称

    @SuppressWarnings("deprecation")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_my_nickname);
        configManger = ConfigManger.getInstance(this);
        dbMethod = SqlDbMethod.getInstance(this);
        tcp53MinaIoDisposeHandler = new Tcp53MinaIoDisposeHandler(this);
        // The callback is attached before FindView registers the save button, so a reply cannot
        // arrive without a listener.
        tcp53MinaIoDisposeHandler.setCallBackTcpLinstener(new TcpNicknameCallback());
		FindView();
	}
	
	//////设置Title标题
	private void FindView(){
        fragmentTitle.registeredLinstener(new fragmentSavebtn());
        set_mynickname_edt = (EditTextLimitByWord)findViewById(R.id.set_mynickname_edt);
        // Pre-fills the editor with the value the caller passed; the extra is null if it was not
        // supplied.
        set_mynickname_edt.setText(getDataIntent());
	}

    /**
     * 上个页面传来的信息
     */
    private String getDataIntent(){
        return  getIntent().getStringExtra("save_listmyinformation");
    }

    class  fragmentSavebtn implements fragmentTitle.onSaveBtnClickListener{
        @Override
        public void onSaveBtnClick() {
            Log.logD(TAG, "回调保存按钮-昵称");
            //数据提交更新
            nickname=set_mynickname_edt.getText().trim();
            // Because the text was trimmed first, an input of "   " becomes "" with length 0 and
            // only shows the toast.
            if(nickname.length()>0){
                // Sends the "nickname" key with the new value; nothing local changes until
                // Handler_EUSR comes back.
                MessageManager.sendJsonMessage(MessageManager.getEUSRbody(SetMyNickname.this, key,nickname));
            }else {
                Filestool.ShowToast(SetMyNickname.this, "请重新输入");
            }
        }
    }

    class TcpNicknameCallback implements Tcp53MinaIoDisposeHandler.CallBackTcpLinstener{
    	@Override
		public void handleCallBack(int Handler_CMD, Object message) {
			switch (Handler_CMD) {
			case Tcp53MinaIoDisposeHandler.Handler_EUSR:
				// The reply payload is ignored; the stored nickname is written to the User row
				// matching the configured "UserId".
				Log.logD(TAG, "CallBackTcpLinstener");
				//更新本地数据昵称
				boolean updated=dbMethod.execSQL("update User set nickname = ? where userid =?", 
						new String[]{nickname,configManger.getString("UserId")});
				
				if(updated){
					Filestool.ShowToast(SetMyNickname.this, "修改成功");
				}else {
					Filestool.ShowToast(SetMyNickname.this, "修改失败");
				}
				// The nickname is handed back with RESULT_OK even if the local update reported
				// failure.
				Intent intent =new Intent();
				intent.putExtra("save_listmyinformation", nickname);
				setResult(RESULT_OK, intent);
				finish();
				break;

			default:
				break;
			}
		}
	}
}
