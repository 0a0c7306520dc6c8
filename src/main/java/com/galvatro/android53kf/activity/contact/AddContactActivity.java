/*
 * Lets the signed-in user choose how to add a contact. A button opens the company-account search,
 * and a list built from a string-array resource opens the single-contact search from its first
 * row. onCreate binds the views before InitData, which reads the current user from the local
 * database once and caches it in myUser. The list is hidden for the "kefu" role and filled for
 * every other role. The running instance is published through a static field so that a later
 * screen can close it.
 */
package com.galvatro.android53kf.activity.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.Entities.User;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.utils.Log;
import com.galvatro.android53kf.widget.ButtonBychuanshao;
import com.galvatro.android53kf.widget.ListViewBychuanshao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddContactActivity extends MainFragmentActivity {
    private static final String TAG = "AddContactActivity";
    private static final String BeginName = "beginName";

    /**
     * Set in onCreate and never cleared here; CompanyContactDetailInfoActivity calls finish on it
     * through getActivity when it opens.
     */
    private static Activity activity;

    public static Activity getActivity() {
        return activity;
    }

    private ButtonBychuanshao add_companyAccount_btncs;
    private ListViewBychuanshao add_Contact_list;
    private SimpleAdapter adapter;
    private User myUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);

        activity = this;

        FindView();
        // Must follow FindView, because InitData either hides or fills add_Contact_list and needs
        // the field already bound.
        InitData();
    }


    private void FindView() {
        add_companyAccount_btncs = (ButtonBychuanshao) findViewById(R.id.add_companyAccount_btncs);
        add_companyAccount_btncs.setOnClickListener(new btnOnClickListener());

        add_Contact_list = (ListViewBychuanshao) findViewById(R.id.add_Contact_list);
        add_Contact_list.setOnItemClickListener(new onListItemClicked());//设置ListView点击事件


    }

    private void InitData() {

        // When no user record is found, the list is neither hidden nor given an adapter, so it
        // shows no rows.
        if (getMyUserInfo() != null) {

            if ("kefu".equals(getMyUserInfo().getRole())) {//客服角色不显示添加列表
                add_Contact_list.setVisibility(View.GONE);
            } else {
                showItems();
            }
        }

    }

    /**
     * Binds one row per string of add_contact_list_array; the adapter copies the BeginName value
     * of each row map into item_list_set_before_tv.
     */
    private void showItems() {
        adapter = new SimpleAdapter(this, getData(),
                R.layout.item_list_set, new String[]{BeginName}, new int[]{
                R.id.item_list_set_before_tv});
        add_Contact_list.setAdapter(adapter);
        Filestool.setListViewHeightBasedOnChildren(add_Contact_list);//重置setList高度

    }

    /**
     * 获取数据
     */
    private List<Map<String, Object>> getData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        String[] listName = getResources().getStringArray(R.array.add_contact_list_array);

        // Row order follows the array order, which the item listener relies on: position 0 is the
        // single-contact entry.
        for (int i = 0; i < listName.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(BeginName, listName[i]);
            list.add(map);
        }
        return list;
    }

    /**
     * start to open SearchAloneContactActivity
     */
    private void startSearchAloneContactActivity() {
        // 单独添加联系人
        Intent intent = new Intent(this, SearchAloneContactActivity.class);
        startActivity(intent);
    }

    /**
     * start to open SearchCompanyActivity
     */
    private void startSearchCompanyContactActivity() {

        // 公司账号搜索
        Intent intent = new Intent(this, SearchCompanyActivity.class);
        startActivity(intent);
    }

    /**
     * Looks up the user whose userid equals the UserId config value and caches it, so later calls
     * skip the database while myUser is set.
     */
    private User getMyUserInfo() {

        if (myUser == null) {
            String myid = ConfigManger.getInstance(getApplicationContext()).getString("UserId");
            List<User> my = SqlDbMethod.getInstance(getApplicationContext()).SelectSQL("select * from User u where u.[userid] =? group by u.userid", new String[]{myid}, new User());
            // Only the first row is kept; the group by on userid collapses duplicate rows for one
            // id. If SelectSQL returns null, myUser stays null and the next call queries again.
            if (my != null) {
                myUser = my.get(0);
                Log.v(TAG, "my:" + myUser.getAccount());
            }
        }
        return myUser;
    }

    class btnOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Only the company-account button is given this listener, so other ids fall through
            // without action.
            switch (v.getId()) {
                case R.id.add_companyAccount_btncs://添加公司用户
                    startSearchCompanyContactActivity();
                    break;
                default:
                    break;
            }
        }
    }

    class onListItemClicked implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows past position 0 have no case, so extra entries in the array render but do
            // nothing when tapped.
            switch (position) {
                case 0://单独添加用户
                    startSearchAloneContactActivity();
                    break;
                default:
                    break;
            }
        }

    }


}
