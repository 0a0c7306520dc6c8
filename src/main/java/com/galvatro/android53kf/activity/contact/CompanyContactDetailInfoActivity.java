/*
 * Shows the companies from a company search and, on a tap, runs a two-step exchange through
 * MessageManager to add the company and load its staff. A tap registers a TcpMinaIoCallBack
 * holding the tapped result and sends an ACOM request. A 105015 reply either stores the company
 * and a relation (status 5101) or skips storing (5102); it then registers a second callback
 * holding the company id and sends QCD. The 105018 reply carries the users, which are saved with
 * relations before either the company contact list or a chat opens. Opening this screen also
 * closes the AddContactActivity that led to it.
 */
package com.galvatro.android53kf.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.Entities.Company;
import com.galvatro.android53kf.SqlliteDB.Entities.Relation;
import com.galvatro.android53kf.SqlliteDB.Entities.User;
import com.galvatro.android53kf.SqlliteDB.SqlDbCompany;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.SqlliteDB.SqlDbRelation;
import com.galvatro.android53kf.SqlliteDB.SqlDbUser;
import com.galvatro.android53kf.Tcp53Response.Tcp53QCOMDetailResponse;
import com.galvatro.android53kf.Tcp53Response.Tcp53QCOMResponse;
import com.galvatro.android53kf.Tcp53Service.MessageManager;
import com.galvatro.android53kf.Tcp53Service.Tcp53MinaIoDisposeHandler;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.activity.chat.ChatFriend;
import com.galvatro.android53kf.adapter.CompanySearchResultAdapter;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.widget.ListViewBychuanshao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 说明：公司搜索结果列表<br>
 */

public class CompanyContactDetailInfoActivity extends MainFragmentActivity {
    private static final String TAG = "CompanyContactDetailInfoActivity";

    /**
     * Extra key under which the caller passes a Tcp53QCOMResponse; InitData casts the stored value
     * back to that type.
     */
    public static final String IntentKey_tcpQCOM = "IntentKey_tcpQCOM";


    private Tcp53QCOMResponse tcp53qcomResponse;

    private ListViewBychuanshao SearchCompanycontactResult_listview;

    private CompanySearchResultAdapter searchResultAdapter;
    /**
     * Fixed-size list backed by the response's detail array; item positions index straight into
     * it.
     */
    private List<Tcp53QCOMDetailResponse> mDataList;

    private Tcp53MinaIoDisposeHandler tcp53MinaIoDisposeHandler;

    private ConfigManger configManger;
    private User myUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_contact_detail_info);
        configManger = ConfigManger.getInstance(this);

        FindView();
        InitData();
        // Runs after the list is set up and finishes the add-contact screen, so going back from
        // here skips it.
        finishAddContactActivity();
    }


    void FindView() {

        SearchCompanycontactResult_listview = (ListViewBychuanshao) findViewById(R.id.SearchCompanycontactResult_listview);
        SearchCompanycontactResult_listview.setOnItemClickListener(new onItemClickListener());//设置列表点击事件
    }

    void InitData() {
        try {
            tcp53MinaIoDisposeHandler = new Tcp53MinaIoDisposeHandler(getApplicationContext());
            // A missing extra or a null detail array throws inside this try, and the empty catch
            // leaves the list without an adapter.
            tcp53qcomResponse = (Tcp53QCOMResponse) getIntent().getExtras().get(IntentKey_tcpQCOM);
            mDataList = Arrays.asList(tcp53qcomResponse.getDetail());
            searchResultAdapter = new CompanySearchResultAdapter(this, mDataList);//listview 适配
            SearchCompanycontactResult_listview.setAdapter(searchResultAdapter);
        } catch (Exception e) {
        }
    }

    void finishAddContactActivity() {
        if (AddContactActivity.getActivity() != null) {
            AddContactActivity.getActivity().finish();
        }
    }


    /**
     * The reply to this ACOM request reaches the callback that onItemClick registers just before
     * this call.
     */
    private void addCompanyContact(Tcp53QCOMDetailResponse response) {
        MessageManager.sendJsonMessage(MessageManager.getACOMbody(this, response.getCompany_id()));
    }

    /**
     * Tags every user with the company id and builds one enabled relation per user, linking the
     * config UserId to that user. It then inserts both batches and only prints the two results.
     * For example, three users of company C yield three relations, each with isAble "1".
     */
    private void event_qcd(List<User> users, String companyid) {
        List<Relation> relations = new ArrayList<Relation>();
        for (User user : users) {
            user.setCompanyid(companyid);
            Relation relation = new Relation();
            relation.setCompanyid(user.getCompanyid());
            relation.setMyid(configManger.getString("UserId"));
            relation.setUserid(user.getUserid());
            relation.setIsAble("1");
            relations.add(relation);
        }

        boolean bu = SqlDbUser.getInstance(getApplicationContext()).insert(users);
        boolean br = SqlDbRelation.getInstance(getApplicationContext()).insert(relations);
        System.out.println(bu + " " + br);
    }

    /**
     * 获取当前的用户的信息
     *
     * @return
     */
    private User getMyUserInfo() {
        if (myUser == null) {
            String myid = configManger.getString("UserId");
            List<User> my = SqlDbMethod.getInstance(getApplicationContext()).SelectSQL("select * from User u where u.[userid] =? group by u.userid", new String[]{myid}, new User());
            if (my != null) {
                myUser = my.get(0);
            }
        }
        return myUser;
    }


    /**
     * The user list of the company comes back as command 105018 to the callback registered before
     * this call.
     */
    private void sendQCD(String companyid) {
        MessageManager.sendJsonMessage(MessageManager.getQCDbody(companyid));

    }

    /**
     * 添加配置
     *
     * @param response
     */
    private void event_acom(Tcp53QCOMDetailResponse response) {
        // Saves the company and a relation for the current user whose userid is "-1" rather than a
        // staff id, then moves on to the user fetch.
        Company company = new Company();
        company.setCompany_id(response.getCompany_id());
        company.setCompany_name(response.getCompany_name());
        company.setCompany_note(response.getNote());

        Relation relation = new Relation();
        relation.setCompanyid(response.getCompany_id());
        relation.setMyid(configManger.getString("UserId"));
        relation.setUserid("-1");
        relation.setIsAble("1");

        boolean bu = SqlDbCompany.getInstance(this).insert(company);
        boolean br = SqlDbRelation.getInstance(this).insert(relation);
        System.out.println(bu + " " + br);
        // Registering must come before sendQCD so that the reply reaches a callback carrying the
        // company id and Company object that the 105018 branch reads.
        tcp53MinaIoDisposeHandler.setCallBackTcpLinstener(new TcpMinaIoCallBack(response.getCompany_id(), company));
        sendQCD(response.getCompany_id());
    }

    class onItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            switch (parent.getId()) {
                case R.id.SearchCompanycontactResult_listview:
                    // position indexes mDataList directly because the adapter was built from the
                    // same list.
                    Tcp53QCOMDetailResponse response = mDataList.get(position);
                    // This first-stage callback gets only response; its companyId and company stay
                    // null, and its 105015 branch reads response.
                    tcp53MinaIoDisposeHandler.setCallBackTcpLinstener(new TcpMinaIoCallBack(response));
                    addCompanyContact(response);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * The two constructors fill separate fields: the one-argument form serves the ACOM reply and
     * the two-argument form serves the QCD reply.
     */
    class TcpMinaIoCallBack implements Tcp53MinaIoDisposeHandler.CallBackTcpLinstener {
        private String companyId;
        private Tcp53QCOMDetailResponse response;
        private Company company;

        public TcpMinaIoCallBack(String companyId, Company company) {
            this.companyId = companyId;
            this.company = company;
        }

        public TcpMinaIoCallBack(Tcp53QCOMDetailResponse response) {
            this.response = response;
        }

        @Override
        public void handleCallBack(int Handler_CMD, Object message) {
            try {
                switch (Handler_CMD) {
                    // Status 5101 stores the company before fetching users. Status 5102 builds the
                    // Company only in memory and fetches users without storing it. Any other
                    // status ends the exchange here.
                    case 105015:
                        String status_code = (String) message;
                        if ("5101".equals(status_code)) {
                            event_acom(response);
                        } else if ("5102".equals(status_code)) {
                            Company company = new Company();
                            company.setCompany_id(response.getCompany_id());
                            company.setCompany_name(response.getCompany_name());
                            company.setCompany_note(response.getNote());
                            tcp53MinaIoDisposeHandler.setCallBackTcpLinstener(new TcpMinaIoCallBack(response.getCompany_id(), company));
                            sendQCD(response.getCompany_id());
                        }
                        break;
                    case 105018:
                        Log.v(TAG, "Handler_QCD");
                        List<User> users = (List<User>) message;
                        for (User user : users) {
                            // Each user's isStartFriend flag is read from the already stored
                            // relations for that userid before event_qcd writes the new relations.
                            user.setIsStartFriend(SqlDbRelation.getInstance(getApplicationContext()).select_relation(user.getUserid()));
                        }
                        event_qcd(users, companyId);
                        if (users != null && users.size() > 0) {
                            User user = users.get(0);
                            // If the company is the current user's own company, the company
                            // contact list opens. Otherwise a chat opens with the first returned
                            // user; for example, users [A, B] of another company open a chat with
                            // A.
                            if (companyId.equals(getMyUserInfo().getCompanyid())) {
                                Intent intent = new Intent();
                                intent.setClass(CompanyContactDetailInfoActivity.this, ContactCompanyActivity.class);
                                intent.putExtra("Key_intent_Companyid", company.getCompany_id());
                                intent.putExtra("Key_intent_Companyname", company.getCompany_name());
                                intent.putExtra("Key_intent_uid", configManger.getString("UserId"));
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(CompanyContactDetailInfoActivity.this, ChatFriend.class);
                                intent.putExtra("nickname", user.getNickname());
                                intent.putExtra("userid", user.getUserid());
                                intent.putExtra("companyid", user.getCompanyid());
                                startActivity(intent);
                            }
                        } else {
                            // An empty user list only shows a toast and opens nothing.
                            Filestool.ShowToast(CompanyContactDetailInfoActivity.this, "此公司暂无客服接待");
                        }
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "TcpMinaIoCallBack:" + e.toString());
            }
        }

    }
}
