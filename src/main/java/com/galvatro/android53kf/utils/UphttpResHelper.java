/*
 * Uploads a file or stream on a new background thread and delivers the parsed server reply back
 * through a Handler. Each upFile call parses the JSON reply and turns it into a Message whose arg1
 * carries the caller's request id, then posts it to the static handler. handleMessage passes the
 * id and result to the single static listener. The handler belongs to the most recently
 * constructed instance, so getInitUphttpResHelper must run on a thread with a Looper before upFile
 * is called.
 */
package com.galvatro.android53kf.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * 封装上传Res
 */
public class UphttpResHelper implements Handler.Callback{
	
    private static final String TAG = "UphttpResHelper";
    private static UphttpResHelper resHelper;
    private Context context;
    /**
     * Rebuilt by each constructor call; results arrive on the thread that created the latest
     * instance.
     */
    private static Handler handler;
    
    /**
     * Static, so one listener serves every instance, and setting a new one replaces the old.
     */
    private static UpHttpResCallBackLinstener callBackLinstener = null;

    private static final int What_fail = 0 ;
    private static final int What_success = 1 ;
    private static final int What_error = 10 ;
    
    public UphttpResHelper(){
    	// Handler(Callback) binds to the current thread's Looper and routes messages to
    	// handleMessage below.
    	handler =  new Handler(this);
    }
    
    public static UphttpResHelper getInitUphttpResHelper(Context cont) {
        if (resHelper == null) {
        	resHelper = new UphttpResHelper();
        }
        // The context is later used for the toast shown on What_error.
        resHelper.context = cont ;
        return resHelper;
    }
    
    /** 
     * @param InputStream 图片流
     * **/
    public static void upFile(final int request ,final InputStream stream ,final int type) {
    	
    	Runnable run = new Runnable(){
    		@Override
    		public void run() {
    			try {
    				Log.logD(TAG, "开始上传Res");
    				// The upload, JSON parsing and "status_code" lookup all run inside the try, so
    				// any failure among them becomes What_error.
    				UphttpRes  uphttpRes = new UphttpRes(Constants.Url_uphttpRes, 8080);
					String reply = uphttpRes.sendFile(stream,type);
					JSONObject obj = new JSONObject(reply);
					String status_code = obj.getString("status_code");
					// Message.obtain starts with what at 0, so a status other than "200" or "500"
					// also arrives as What_fail.
					Message msg = Message.obtain();
					msg.arg1 = request ;
					if ("200".equals(status_code)) {
						String path = obj.getString("path");
						// No local path exists for a stream, so prePath is null.
						UphttpResMessage resMessage = new UphttpResMessage(null, path) ;
						msg.what = What_success ;
						msg.obj = resMessage;
					} else if("500".equals(status_code)){
						msg.what = What_fail ;
					}
		            handler.sendMessage(msg);
				} catch (Exception e) {
					android.util.Log.e(TAG, "upFile" + ": "+ e.toString());
					// arg1 is still the request id, so the listener can match the error to its
					// call.
					handler.sendMessage(Message.obtain(handler, What_error, request, 0));
				}
    		}
    	};
    	Thread upResThread = new Thread(run, "upResThread");
		upResThread.start();
    }
    
    /** 
     * @param String 图片本地路径
     * **/
    public static void upFile( final int request , final String sPath ) {
    	
    	Runnable run = new Runnable(){
    		@Override
    		public void run() {
    			try {
    				Log.logD(TAG, "开始上传Res");
    				UphttpRes  uphttpRes = new UphttpRes(Constants.Url_uphttpRes, 8080);
					String reply = uphttpRes.sendFile(sPath);
					JSONObject obj = new JSONObject(reply);
					String status_code = obj.getString("status_code");
					Message msg = Message.obtain();
					msg.arg1 = request ;
					if ("200".equals(status_code)) {
						String path = obj.getString("path");
						// Pairs the local path with the server's "path" so the listener knows
						// which file finished.
						UphttpResMessage resMessage = new UphttpResMessage(sPath, path) ;
						msg.what = What_success ;
						msg.obj = resMessage;
						Log.logD(TAG, "上传Res成功");
					} else if("500".equals(status_code)){
						msg.what = What_fail ;
						Log.logD(TAG, "上传Res失败");
					}
		            handler.sendMessage(msg);
				} catch (Exception e) {
					android.util.Log.e(TAG, "upFile" + " " + e.toString());
					handler.sendMessage(Message.obtain(handler, What_error, request, 0));
				}
    		}
    	};
    	Thread uphttpThread = new Thread(run, "upFile-pathThread");
		uphttpThread.start();
    }
    
    
    
    
	/**
     * 监听器
     */
	public interface UpHttpResCallBackLinstener{
       void  UphttpCallback(int request,UphttpResMessage message);
    }

    public UpHttpResCallBackLinstener getCallBackLinstener() {
        return callBackLinstener;
    }

    /**
     * Writes the static field, so it affects all instances.
     */
    public void setCallBackLinstener(UpHttpResCallBackLinstener callBackLinstener) {
    	UphttpResHelper.callBackLinstener = callBackLinstener;
    }

	@Override
	public boolean handleMessage(Message msg) {
		// Runs on the handler's thread; fail and error both give the listener a null message, and
		// only success carries the paths.
		switch (msg.what) {
        case What_fail:// 服务器错误
        	if (callBackLinstener != null)
    			callBackLinstener.UphttpCallback(msg.arg1,null);
        	else
    			android.util.Log.e(TAG, "是否忘记了设置监听服务");
            break;
        case What_success:
        	if (callBackLinstener != null)
    			callBackLinstener.UphttpCallback(msg.arg1,(UphttpResMessage)msg.obj);
        	else
    			android.util.Log.e(TAG, "是否忘记了设置监听服务");
            break;
            
        case What_error:// 异常
        	// Error also shows a toast before the callback.
        	Filestool.ShowToast(context, "网络异常");
        	if (callBackLinstener != null)
                callBackLinstener.UphttpCallback(msg.arg1,null);
        	else
    			android.util.Log.e(TAG, "是否忘记了设置监听服务");
            break;
     }
		// Returning false lets Handler's own handleMessage run as well, which is empty for a plain
		// Handler.
		return false;
	}
    
    
}
