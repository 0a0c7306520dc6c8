/*
 * Lets the user pick two different security questions from a shared popup list, type an answer for
 * each, and submit them over the TCP message channel. The two question rows open the same lazily
 * built popup; current_index records which row opened it, so resolveCheck knows which row to fill.
 * resolveCheck also refuses a question already chosen for the other row. The reply arrives
 * asynchronously through QuestSaveCallbackListener, registered in onCreate before any submit is
 * possible. On code "200" it returns a result to the caller and closes.
 */
package com.galvatro.android53kf.revision.set;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.Tcp53Service.MessageManager;
import com.galvatro.android53kf.Tcp53Service.Tcp53MinaIoDisposeHandler;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.widget.EdittextCanClear;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Question_set_activity extends MainFragmentActivity implements View.OnClickListener , RadioGroup.OnCheckedChangeListener{
    private EdittextCanClear answer_one, answer_two;
    private ImageButton one_down, two_down;
    private TextView cancel_quest, set_quest;
    private TextView one_quest, two_quest;
    private String[] questions;
    private Spinner spinner_one, spinner_two;
    private RelativeLayout layout_one, layout_two;
    private SimpleAdapter simpleAdapter;
    private PopupWindow questionPopWindow;
    /**
     * 0 until a row is tapped, then 1 or 2; resolveCheck fills no row while it is 0.
     */
    private int current_index = 0;
    private ImageView question_one_down, question_two_down;
    /**
     * Start as empty strings so the equals checks in resolveCheck work before either question is
     * chosen.
     */
    private String question1 = "", question2 = "";
    private ConfigManger configManger;
    /**
     * Static, so each new instance replaces the handler and its callback in onCreate.
     */
    private static Tcp53MinaIoDisposeHandler tcp53MinaIoDisposeHandler;
    private static final String Question = "question";
    private RadioGroup question_layout;
    private RadioButton question_first, question_second, question_third, question_fourth, question_fifth;
    /**
     * popup_width and popup_height are set only when the popup is first built; location is a
     * reused buffer for getLocationOnScreen.
     */
    private int popup_width, popup_height;private int location[] = new int[2];
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_set_lauout);
        configManger = ConfigManger.getInstance(this);
        tcp53MinaIoDisposeHandler = new Tcp53MinaIoDisposeHandler(this);
        tcp53MinaIoDisposeHandler.setCallBackTcpLinstener(new QuestSaveCallbackListener());
        initView();
        initdata();

    }

    private void initView() {
        answer_one = (EdittextCanClear) findViewById(R.id.answer_one);
        answer_two = (EdittextCanClear) findViewById(R.id.answer_two);
        cancel_quest = (TextView)findViewById(R.id.cancel_quest);
        cancel_quest.setOnClickListener(this);
        set_quest = (TextView) findViewById(R.id.set_question);
        set_quest.setOnClickListener(this);
        one_quest = (TextView) findViewById(R.id.quest_one_value);
        two_quest = (TextView) findViewById(R.id.quest_two_value);
        layout_one = (RelativeLayout) findViewById(R.id.layout_quest_one);
        layout_one.setOnClickListener(this);
        layout_two = (RelativeLayout) findViewById(R.id.layout_quest_two);
        layout_two.setOnClickListener(this);
        question_one_down = (ImageView) findViewById(R.id.one_dropdown);
        question_two_down = (ImageView) findViewById(R.id.two_icon_dropdown);
    }

    private void initdata() {
        // Must hold at least five entries, since the popup labels use indexes 0 to 4.
        questions = this.getResources().getStringArray(R.array.question_array);
    }

    /**
     * Rebuilt from question_list_array on every call, one map per entry keyed by "question".
     * resolveCheck reads the entry at the tapped button's index, so the stored question text comes
     * from this array while the label the user saw comes from question_array at the same index.
     */
    private List<? extends Map<String, ?>> getData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        String listName[] = getResources().getStringArray(R.array.question_list_array);

        for (int i = 0; i < listName.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(Question, listName[i]);
            list.add(map);
        }

        return list;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // 问答设置
            case R.id.layout_quest_one:
                // Tapping a row while the popup is open closes it instead of reopening it.
                current_index = 1;
                if (getQuestionPopupWindow().isShowing()) {
                    getQuestionPopupWindow().dismiss();
                } else {
                    view.getLocationOnScreen(location);
                    // getQuestionPopupWindow() has already run on the line above, so popup_width
                    // is measured here. The x value right-aligns the popup with the row at the
                    // row's top. For example, a row at x=40 that is 600 wide, with a 300-wide
                    // popup, gives x=340.
                    getQuestionPopupWindow().showAtLocation(view, Gravity.NO_GRAVITY, location[0] + view.getWidth() - popup_width, location[1]);
                }
                break;
            case R.id.layout_quest_two:
                current_index = 2;
                if (getQuestionPopupWindow().isShowing()) {
                    getQuestionPopupWindow().dismiss();
                } else {
                    view.getLocationOnScreen(location);
                    getQuestionPopupWindow().showAtLocation(view, Gravity.NO_GRAVITY, location[0] + view.getWidth() - popup_width, location[1]);
                }
                break;
            case R.id.cancel_quest:
                finish();
                break;
            case R.id.set_question:
                saveQuestion();
                break;
        }
    }

    private void saveQuestion() {
        // All four of the question and answer fields must be non-empty; otherwise a toast is shown
        // and nothing is sent.
        if(one_quest.getText().toString().isEmpty()||two_quest.getText().toString().isEmpty()||
                answer_one.getText().toString().isEmpty()||answer_two.getText().toString().isEmpty()){
            Filestool.ShowToast(this,"问题和答案不能为空!");
            return;
        }
        // The send is asynchronous; success or failure is handled only in
        // QuestSaveCallbackListener.
        MessageManager.sendJsonMessage(MessageManager.getSTQBody(this, one_quest.getText().toString(), answer_one.getText().toString(), two_quest.getText().toString(), answer_two.getText().toString()));
    }

    private PopupWindow getQuestionPopupWindow() {
        // Built once and reused for both rows, so a radio button checked for one row stays checked
        // when the other row opens it.
        if (null == questionPopWindow) {
            View popupWindowView = LayoutInflater.from(this).inflate(R.layout.question_layout, null, false);
            questionPopWindow = new PopupWindow(popupWindowView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            questionPopWindow.setBackgroundDrawable(new BitmapDrawable());
            question_layout = (RadioGroup) popupWindowView.findViewById(R.id.question_radiogroup);
            question_layout.setOnCheckedChangeListener(this);
            // Measuring with 0 specs (unspecified) gives the wrap-content size before the popup is
            // shown, which onClick needs to place it.
            popupWindowView.measure(0,0);
            //得到pop的宽度与高度
            popup_width = popupWindowView.getMeasuredWidth();
            popup_height = popupWindowView.getMeasuredHeight();

            question_first = (RadioButton) popupWindowView.findViewById(R.id.question_one);
            question_first.setText(questions[0]);
            question_second = (RadioButton) popupWindowView.findViewById(R.id.question_two);
            question_second.setText(questions[1]);
            question_third = (RadioButton) popupWindowView.findViewById(R.id.question_three);
            question_third.setText(questions[2]);
            question_fourth = (RadioButton) popupWindowView.findViewById(R.id.question_four);
            question_fourth.setText(questions[3]);
            question_fifth = (RadioButton) popupWindowView.findViewById(R.id.question_five);
            question_fifth.setText(questions[4]);
        }
        return questionPopWindow;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // RadioGroup calls this only when the checked button changes, so tapping the already
        // checked button does not reach resolveCheck and the popup stays open.
        switch (checkedId){
            case R.id.question_one:
                question_first.setChecked(true);
                resolveCheck(question_first, 0);
                break;
            case R.id.question_two:
                question_second.setChecked(true);
                resolveCheck(question_second, 1);
                break;
            case R.id.question_three:
                question_third.setChecked(true);
                resolveCheck(question_third, 2);
                break;
            case R.id.question_four:
                question_fourth.setChecked(true);
                resolveCheck(question_fourth, 3);
                break;
            case R.id.question_five:
                question_fifth.setChecked(true);
                resolveCheck(question_fifth, 4);
                break;
        }

    }

    /**
     * Fills the row named by current_index with the question at index, unless the other row
     * already holds that text. For example, if question2 is the text at index 2 and row one picks
     * index 2, a toast is shown and question1 keeps its old value. The popup is dismissed in every
     * case.
     */
    private void resolveCheck(RadioButton radioButton, int index) {
        if (current_index == 1) {
            if(!question2.equals(getData().get(index).get(Question).toString())){
                question1 = getData().get(index).get(Question).toString();
                one_quest.setText(question1);
            }else{
                Filestool.ShowToast(Question_set_activity.this,"不能与问题二相同");
            }
        } else if (current_index == 2) {
            if(!question1.equals(getData().get(index).get(Question).toString())){
                question2 = getData().get(index).get(Question).toString();
                two_quest.setText(question2);
            }else{
                Filestool.ShowToast(Question_set_activity.this,"不能与问题一相同");
            }

        }
        if (getQuestionPopupWindow().isShowing()) {
            getQuestionPopupWindow().dismiss();
        }
    }

    /**
     * Reacts only to Handler_STQ replies, whose message is parsed as a JSON object with a string
     * "code".
     */
    class QuestSaveCallbackListener implements Tcp53MinaIoDisposeHandler.CallBackTcpLinstener {
        @Override
        public void handleCallBack(int Handler_CMD, Object message) {
            switch (Handler_CMD) {
                case Tcp53MinaIoDisposeHandler.Handler_STQ:
                    try {
                        String mes = message.toString();
                        JSONObject object = new JSONObject(mes);
                        // A reply without "code" throws JSONException here; it is only printed, so
                        // no toast is shown and the screen stays open.
                        String result = object.getString("code");
                        // Only the exact string "200" counts as success; any other code leaves the
                        // screen open for another submit.
                        if ("200".equals(result)) {
                            Filestool.ShowToast(Question_set_activity.this, "问题设置成功");
                            Intent intent = new Intent(Question_set_activity.this, SecuritySetActivity.class);
                            // The result code SecuritySetActivity.setQuestion is the success
                            // signal; the intent carries no extras.
                            setResult(SecuritySetActivity.setQuestion, intent);
                            finish();
                        } else {
                            Filestool.ShowToast(Question_set_activity.this, "问题设置失败，请重新提交!");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

}
