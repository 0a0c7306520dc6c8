/*
 * Hosts the main screen. Four tab labels switch one content area between their fragments, the
 * shared title follows the chosen tab, and badges show the unread, visitor and history counts.
 * Other classes reach the live screen through the static getMain53Activity and getHandle, and post
 * to handleMessage to set badges or to hide and show the tab bar. onCreate adds three fragments
 * once, showTab adds the history fragment on its first use and shows only the chosen fragment, and
 * updateTitle waits for onPostCreate.
 */
package com.galvatro.android53kf.activity.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.activity.fragment.fragmentMainTitle;
import com.galvatro.android53kf.activity.fragment.fragmentMain_people;
import com.galvatro.android53kf.activity.fragment.fragmentMain_talk;
import com.galvatro.android53kf.activity.fragment.fragmentMain_vistors;
import com.galvatro.android53kf.log.CrashApplication;
import com.galvatro.android53kf.revision.set.Fragment_new_set;

/**
 * 主界面: the title (fragmentMainTitle) over the tabs 会话 / 访客 / 历史 / 我 with their badges.
 * The tab id is the one fragmentMainTitle.ChangBtnView takes; an intent's extra "currenttab"
 * picks the tab.
 */
public class Main53kf extends MainFragmentActivity implements Handler.Callback, View.OnClickListener {

    /**
     * These strings serve at once as fragment tags, view tags, values of the currenttab extra and
     * the id passed to ChangBtnView, so a change to one must be made in every place it is used.
     */
    private static final String TAB_TALK = "huihua", TAB_VISTOR = "dongtai", TAB_HISTORY = "lishi",
            TAB_SET = "lianxiren";
    /**
     * The order of TABS must match the order of tabViews, because onCreate and showTab pair
     * TABS[i] with tabViews[i] by index.
     */
    private static final String[] TABS = {TAB_TALK, TAB_VISTOR, TAB_HISTORY, TAB_SET};

    private static Main53kf main53Activity;
    /**
     * Each new instance replaces the handler in onCreate; onDestroy clears only main53Activity.
     */
    private static Handler handler;
    /** 当前访客数 */
    public static int vistorNum;

    private String currentTab = TAB_TALK;
    /**
     * updateTitle does nothing until onPostCreate sets this flag, so showTab calls made during
     * onCreate leave the title alone.
     */
    private boolean titleReady = false;
    private int unreadNum = 0;
    private View main53kf_tabs;
    private TextView main53kf_talk_num, main53kf_vistor_num, main53kf_history_num;
    private TextView[] tabViews;

    public static Main53kf getMain53Activity() {
        return main53Activity;
    }

    public static Handler getHandle() {
        return handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        main53Activity = this;
        handler = new Handler(this);
        setContentView(R.layout.activity_main53kf);
        main53kf_tabs = findViewById(R.id.main53kf_tabs);
        main53kf_talk_num = (TextView) findViewById(R.id.main53kf_talk_num);
        main53kf_vistor_num = (TextView) findViewById(R.id.main53kf_vistor_num);
        main53kf_history_num = (TextView) findViewById(R.id.main53kf_history_num);
        tabViews = new TextView[]{(TextView) findViewById(R.id.main53kf_tab_talk),
                (TextView) findViewById(R.id.main53kf_tab_vistor),
                (TextView) findViewById(R.id.main53kf_tab_history),
                (TextView) findViewById(R.id.main53kf_tab_set)};
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setTag(TABS[i]);
            tabViews[i].setOnClickListener(this);
        }
        // The three tabs are made up front: the TCP handlers reach their static handlers whichever
        // tab shows. The history tab is made when first chosen.
        FragmentManager fm = getSupportFragmentManager();
        // After a recreation the fragment manager has already restored the tagged fragments, so
        // this check keeps them from being added twice; executePendingTransactions makes the new
        // fragments findable at once.
        if (fm.findFragmentByTag(TAB_TALK) == null) {
            fm.beginTransaction()
                    .add(R.id.main53kf_content, new fragmentMain_talk(), TAB_TALK)
                    .add(R.id.main53kf_content, new fragmentMain_vistors(), TAB_VISTOR)
                    .add(R.id.main53kf_content, new Fragment_new_set(), TAB_SET)
                    .commit();
            // showTab finds them by tag
            fm.executePendingTransactions();
        }
        String tab = getIntent().getStringExtra("currenttab");
        // A missing extra falls back to TAB_TALK. An unknown value is still stored as currentTab;
        // no fragment matches it, so all fragments are hidden and every label turns gray.
        showTab(tab == null ? TAB_TALK : tab);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // fragmentMainTitle finds its views while this activity starts, so only now can the
        // title follow the tab.
        titleReady = true;
        updateTitle();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // created the activity.
        setIntent(intent);
        String tab = intent.getStringExtra("currenttab");
        showTab(tab == null ? TAB_TALK : tab);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrashApplication.isAtMainPage = true;
        // The unread count is recounted on every resume, so changes made on other screens show up
        // on return.
        UiUpdataNumTotal();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CrashApplication.isAtMainPage = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the instance still held in main53Activity clears it, so a newer instance created
        // before this one is destroyed keeps its reference.
        if (main53Activity == this) {
            main53Activity = null;
        }
    }

    @Override
    public void onClick(View v) {
        showTab((String) v.getTag());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 菜单键: 会话页清空聊天记录
        if (keyCode == KeyEvent.KEYCODE_MENU && TAB_TALK.equals(currentTab) && fragmentMain_talk.getHandler() != null) {
            fragmentMain_talk.getHandler().sendEmptyMessage(fragmentMain_talk.Talk_Menu);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showTab(String tab) {
        currentTab = tab;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment people = fm.findFragmentByTag(TAB_HISTORY);
        // The first time history is chosen, its fragment is added in this transaction. The loop
        // below cannot find it yet, so it is added visible while the other three fragments are
        // hidden.
        if (TAB_HISTORY.equals(tab) && people == null) {
            ft.add(R.id.main53kf_content, new fragmentMain_people(), TAB_HISTORY);
        } else if (TAB_HISTORY.equals(tab) && fragmentMain_people.getHandler() != null) {
            // 空列表时重新加载
            fragmentMain_people.getHandler().sendEmptyMessage(1);
        }
        for (int i = 0; i < TABS.length; i++) {
            Fragment fragment = fm.findFragmentByTag(TABS[i]);
            if (fragment != null) {
                if (TABS[i].equals(tab)) {
                    ft.show(fragment);
                } else {
                    ft.hide(fragment);
                }
            }
            tabViews[i].setTextColor(TABS[i].equals(tab) ? getResources().getColor(R.color.main53kf_tab_selected)
                    : Color.GRAY);
        }
        // commitAllowingStateLoss lets a switch that arrives after the state was saved, such as
        // through onNewIntent, commit without an exception, but that change may then not be saved.
        ft.commitAllowingStateLoss();
        updateTitle();
    }

    private void updateTitle() {
        if (!titleReady) {
            return;
        }
        if (TAB_HISTORY.equals(currentTab)) {
            // 历史 has no title of its own
            fragmentMainTitle.HideView();
        } else {
            fragmentMainTitle.ChangBtnView(currentTab);
        }
    }

    private static void setBadge(TextView badge, int num) {
        // Counts above 99 read "99+", so 120 shows "99+" and 42 shows "42"; zero or less hides the
        // badge, though its text is still set.
        badge.setText(num > 99 ? "99+" : String.valueOf(num));
        badge.setVisibility(num > 0 ? View.VISIBLE : View.GONE);
    }

    public int getUnreadNum() {
        return unreadNum;
    }

    /** 重新统计未读消息数并刷新会话角标 */
    public void UiUpdataNumTotal() {
        // The count is taken for the UserId in the inherited config and cached in unreadNum for
        // getUnreadNum.
        unreadNum = SqlDbMethod.getInstance(this).selectNotReadMessageNumTotal(config.getString("UserId"));
        setBadge(main53kf_talk_num, unreadNum);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Codes 0 and 1 require msg.obj to be an Integer, since it is cast and unboxed. Codes 2
        // and 3 hide and show the tab bar, and 5 and 6 also toggle the title. Any other code, 4
        // included, does nothing, and every message is reported as handled.
        switch (msg.what) {
            case 0:// 访客数
                vistorNum = (Integer) msg.obj;
                setBadge(main53kf_vistor_num, vistorNum);
                break;
            case 1:// 聊天历史条数
                setBadge(main53kf_history_num, (Integer) msg.obj);
                break;
            case 2:// 访客全选时隐藏底部标签
                main53kf_tabs.setVisibility(View.GONE);
                break;
            case 3:
                main53kf_tabs.setVisibility(View.VISIBLE);
                break;
            case 5:// 会话搜索打开
                fragmentMainTitle.HideView();
                main53kf_tabs.setVisibility(View.GONE);
                break;
            case 6:// 会话搜索关闭
                fragmentMainTitle.showView();
                main53kf_tabs.setVisibility(View.VISIBLE);
                break;
            default:// 500 扫一扫: no scanner in this app
                break;
        }
        return true;
    }
}
