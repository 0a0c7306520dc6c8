/*
 * Previews and saves the chat font size with a SeekBar on a 0–100 scale. The size is (progress /
 * 10) + 12 with integer division, giving 12 to 22. Every progress change posts message 1 to
 * mHandler, which rebuilds the three sample rows at the new size. Only releasing the thumb stores
 * "Setting_FontSize" and "Font_progress" in ConfigManger. The shared list holds the sample rows
 * shown by the adapter.
 */
package com.galvatro.android53kf.activity.set;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.adapter.SetFontAdapter;
import com.galvatro.android53kf.entities.FontSizeEntity;
import com.galvatro.android53kf.utils.ConfigManger;

import java.util.ArrayList;
import java.util.List;

public class SetfontActivity extends MainFragmentActivity implements SeekBar.OnSeekBarChangeListener {
	
	private static final String TAG = SetfontActivity.class.getSimpleName();
	private ListView fontList;
	private SeekBar seekBar;
	private SetFontAdapter adapter;
	/**
	 * The adapter's backing rows; getFontSizeEntity appends to it and setFontSizeEntity clears it
	 * first.
	 */
	List<FontSizeEntity> list = new ArrayList<FontSizeEntity>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_now_fontset);
		try {
			FindView();
			showItems();
		} catch (Exception e) {
			Log.e(TAG, "onCreate : "+e.toString());
		}
	}
	
	void FindView(){
		fontList = (ListView)findViewById(R.id.text_list);
		seekBar = (SeekBar)findViewById(R.id.seekBar1);
		// With max 100, the size formula ranges from 0/10+12 = 12 up to 100/10+12 = 22.
		seekBar.setMax(100);
		ConfigManger config = ConfigManger.getInstance(this);
		int font_progress = config.getInt("Font_progress");	//Shared Key
		seekBar.setProgress(font_progress);
		// Attached before showItems sets the progress again, so that later setProgress can call
		// onProgressChanged when the value changes.
		seekBar.setOnSeekBarChangeListener(this);
	}
	
	private void showItems(){
		ConfigManger config = ConfigManger.getInstance(this);
		long fontsize = config.getLong("Setting_FontSize");
		// The stored long is narrowed to int; an unset size reads as 0 and is replaced in
		// getFontSizeEntity.
		adapter = new SetFontAdapter(this, getFontSizeEntity((int)fontsize));
		fontList.setAdapter(adapter);
	}

	private List<FontSizeEntity> getFontSizeEntity(int fontSize){
		// A missing size (0) defaults to 15, whose progress is (15 - 12) * 10 = 30.
		if(fontSize == 0){
			fontSize = 15;
		}
		int progress = (fontSize - 12) * 10;	//100等分 [15 - 12] * 10 = 30 
		
		// This overrides the "Font_progress" value restored in FindView, so the slider follows the
		// saved size.
		seekBar.setProgress(progress);
		FontSizeEntity entity_1 = new FontSizeEntity("你可以调动滑块来改变字体的大小", 1, fontSize);
		FontSizeEntity entity_2 = new FontSizeEntity("迫不及待了!", 2, fontSize);
		FontSizeEntity entity_3 = new FontSizeEntity("快来试试，或许不错奥! \n 聊天和菜单的字体将会改变大小噢", 1, fontSize);
		list.add(entity_1);
		list.add(entity_2);
		list.add(entity_3);
		return list;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Defers the rebuild through the handler instead of recreating the adapter inside the
		// SeekBar callback.
		mHandler.sendEmptyMessage(1);
	}
	
	/**
	 * Created while the activity is constructed, so its messages are handled on that thread's
	 * looper. Cases 2–5 set fixed sizes 14, 16, 18 and 20.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Progress 37 gives 370 / 100 = 3 in integer math, then 3 + 12 = 15.
				int font = seekBar.getProgress() * 10 / 100 + 12;
				setFontSizeEntity(font);
				break;
			case 2:
				setFontSizeEntity(14);
				break;
			case 3:
				setFontSizeEntity(16);
				break;
			case 4:
				setFontSizeEntity(18);
				break;
			case 5:
				setFontSizeEntity(20);
				break;
			}
		};
	};
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int progress = seekBar.getProgress();
		// Uses the same formula as message 1, so the saved size matches the previewed one.
		int font = progress * 10 / 100  + 12;
		ConfigManger config = ConfigManger.getInstance(this);
		config.setLong("Setting_FontSize", Long.valueOf(font));
		// Both values are saved, so the next visit can restore the slider and the size separately.
		config.setInt("Font_progress", progress);
	}
	
	private void setFontSizeEntity(int size){
		FontSizeEntity entity_1 = new FontSizeEntity("你可以调动滑块来改变字体的大小", 1, size);
		FontSizeEntity entity_2 = new FontSizeEntity("迫不及待了!", 2, size);
		FontSizeEntity entity_3 = new FontSizeEntity("快来试试，或许不错噢! 聊天和菜单的字体将会改变大小噢", 1, size);
		// Clearing before adding keeps exactly three sample rows after each change.
		list.clear();
		list.add(entity_1);
		list.add(entity_2);
		list.add(entity_3);
		// A new adapter is built on every change rather than notifying the existing one.
		adapter = new SetFontAdapter(this, list);
		fontList.setAdapter(adapter);
	}
	
	class onItemClick implements AdapterView.OnItemClickListener{
		@SuppressWarnings("deprecation")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (parent.getId()) {
			case R.id.set_fontsetting_list:	//字体设置
				ConfigManger config = ConfigManger.getInstance(SetfontActivity.this);
				// The clicked row's tag is parsed as the new size; Long.valueOf throws
				// NumberFormatException if the tag is not numeric.
				config.setLong("Setting_FontSize", Long.valueOf(view.getTag().toString()));
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}
}
