package com.galvatro.android53kf.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galvatro.android53kf.R;

/**
 * Full-screen search of the conversation list: a search field with a cancel view, then contact
 * matches (with a "more" row) and chat-history matches, or a no-result note. The caller fills
 * and shows the parts.
 */
public class DialogSearch extends Dialog {
    private View cancelBtn, moreContactLayout, no_result_layout, contact_list_layout, history_record_layout;
    private ScrollView listLayout;
    private ListView contactListView, talkHisListview;
    private EditText searchEdit;
    private ImageView down_icon;
    private TextView checkAccount;

    public DialogSearch(Context context, int theme, boolean cancelable) {
        super(context, theme);
        setContentView(R.layout.dialog_search);
        setCancelable(cancelable);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        cancelBtn = findViewById(R.id.search_cancel_view);
        moreContactLayout = findViewById(R.id.more_contact);
        no_result_layout = findViewById(R.id.dialog_search_no_result);
        contact_list_layout = findViewById(R.id.dialog_search_contact_layout);
        history_record_layout = findViewById(R.id.dialog_search_history_layout);
        listLayout = (ScrollView) findViewById(R.id.dialog_search_list_layout);
        contactListView = (ListView) findViewById(R.id.dialog_search_contact_list);
        talkHisListview = (ListView) findViewById(R.id.dialog_search_history_list);
        searchEdit = (EditText) findViewById(R.id.dialog_search_edt);
        down_icon = (ImageView) findViewById(R.id.dialog_search_down_icon);
        checkAccount = (TextView) findViewById(R.id.dialog_search_check_account);
    }

    public View getCancelBtn() {
        return cancelBtn;
    }

    public View getMoreContactLayout() {
        return moreContactLayout;
    }

    public ScrollView getListLayout() {
        return listLayout;
    }

    public ListView getContactListView() {
        return contactListView;
    }

    public ListView getTalkHisListview() {
        return talkHisListview;
    }

    public EditText getSearchEdit() {
        return searchEdit;
    }

    public View getNo_result_layout() {
        return no_result_layout;
    }

    public View getContact_list_layout() {
        return contact_list_layout;
    }

    public View getHistory_record_layout() {
        return history_record_layout;
    }

    public ImageView getDown_icon() {
        return down_icon;
    }

    public TextView getCheckAccount() {
        return checkAccount;
    }
}
