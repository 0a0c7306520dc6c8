/*
 * Drives the contact screens under Robolectric against a StandInServer seeded from a JSON file,
 * with the main channel service running. The three tests cover searching one account, searching
 * and adding a company, and a blank search. Each test builds an activity, clicks, and takes the
 * Intent that click started through nextStarted, then builds the next activity from that Intent so
 * it sees the extras the previous screen produced. Results are checked both on the views and in
 * the local SQLite tables through rows. setUp resets the singletons, starts the server, stores a
 * login and starts the channel, in that order; tearDown stops the server and destroys the service.
 */
package com.galvatro.android53kf.activity.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.galvatro.android53kf.StandInTestSupport.freshSingletons;
import static com.galvatro.android53kf.StandInTestSupport.nextStarted;
import static com.galvatro.android53kf.StandInTestSupport.rows;
import static com.galvatro.android53kf.StandInTestSupport.startMainChannel;
import static com.galvatro.android53kf.StandInTestSupport.storeLogin;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.Entities.Company;
import com.galvatro.android53kf.SqlliteDB.Entities.Relation;
import com.galvatro.android53kf.SqlliteDB.Entities.User;
import com.galvatro.android53kf.SqlliteDB.SqlDbCompany;
import com.galvatro.android53kf.SqlliteDB.SqlDbRelation;
import com.galvatro.android53kf.SqlliteDB.SqlDbUser;
import com.galvatro.android53kf.Tcp53Service.Tcp53ConnectService;
import com.galvatro.android53kf.Tcp53Service.Tcp53MinaIoChatDisposeHandler;
import com.galvatro.android53kf.activity.chat.ChatFriend;
import com.galvatro.android53kf.utils.ConfigManger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;


import stubserver.StandInServer;

/**
 * Adding contacts against the stand-in: one user by account, a company and its members.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private StandInServer server;
    private Application app;
    private ServiceController<Tcp53ConnectService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The ConfigManger returned here is the one storeLogin writes the server's login into, so
        // this call has to come before storeLogin.
        ConfigManger config = freshSingletons(app, SqlDbUser.class, SqlDbCompany.class, SqlDbRelation.class,
                Tcp53MinaIoChatDisposeHandler.class);
        server = StandInServer.start(0, 0, 0, "stubs/server/seed.json");
        // Needs the server already running, since the stored login is taken from it.
        storeLogin(config, server);
        // Kept in a field only so tearDown can destroy it after each test.
        service = startMainChannel();
    }

    @After
    public void tearDown() {
        server.stop();
        // The null check covers a setUp that failed before the service was assigned.
        if (service != null) service.destroy();
    }

    @Test
    public void searchingAnAgentsAccountOpensTheResultWithThatAgent() throws Exception {
        SearchAloneContactActivity search = Robolectric.buildActivity(SearchAloneContactActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.searchalone_contact_edt)).setText("kefu2");
        search.findViewById(R.id.fragmenttitile_saveflag_btn).performClick();

        // Building from the started Intent hands the result screen the search reply the click
        // produced.
        ContactSearchResultActivity result = Robolectric.buildActivity(ContactSearchResultActivity.class,
                nextStarted(ContactSearchResultActivity.class)).setup().get();
        TextView found = (TextView) result.findViewById(R.id.contact_search_result_tv);
        // The result row reads as nickname followed by the user id in parentheses.
        assertEquals("客服小王(10002)", found.getText().toString());
        found.performClick();
        assertEquals("10002", nextStarted(ChatFriend.class).getStringExtra("userid"));
        // The search also stores the found user in the local User table, so the nickname can be
        // read back from there.
        assertEquals("客服小王", rows("select * from User where userid=?", new User(), "10002").get(0).getNickname());
    }

    @Test
    public void addingTheSearchedCompanyStoresItAndListsItsMembers() throws Exception {
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class).setup().get();
        add.findViewById(R.id.add_companyAccount_btncs).performClick();
        SearchCompanyActivity search = Robolectric.buildActivity(SearchCompanyActivity.class,
                nextStarted(SearchCompanyActivity.class)).setup().get();
        ((EditText) search.findViewById(R.id.searchCompany_contact_edt)).setText("示例");
        search.findViewById(R.id.fragmenttitile_saveflag_btn).performClick();

        CompanyContactDetailInfoActivity companies = Robolectric.buildActivity(CompanyContactDetailInfoActivity.class,
                nextStarted(CompanyContactDetailInfoActivity.class)).setup().get();
        ListView list = (ListView) companies.findViewById(R.id.SearchCompanycontactResult_listview);
        // getView with a null convertView inflates row 0 directly, so no layout pass of the list
        // is needed.
        assertEquals("示例科技", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.item_company_search_name_tv)).getText().toString());
        // Clicking the first row adds that company and starts ContactCompanyActivity with its
        // members.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Intent members = nextStarted(ContactCompanyActivity.class);
        assertEquals("示例科技", rows("select * from Company where company_id=?", new Company(), "72000001").get(0).getCompany_name());
        // A count of exactly 1 shows the company relation for user 10001 was stored once, not
        // duplicated.
        assertEquals(1, rows("select * from Relation where myid=? and userid='-1' and companyid=?", new Relation(),
                "10001", "72000001").size());
        ListView colleagues = (ListView) Robolectric.buildActivity(ContactCompanyActivity.class, members).setup().get()
                .findViewById(R.id.contact_company_listview);
        // The member list holds two entries; only the one at index 1 is checked by its text.
        assertEquals(2, colleagues.getAdapter().getCount());
        assertEquals("客服小王(10002)", colleagues.getAdapter().getItem(1));
    }

    @Test
    public void anEmptySearchFieldShowsTheErrorAndSendsNothing() throws Exception {
        SearchAloneContactActivity search = Robolectric.buildActivity(SearchAloneContactActivity.class).setup().get();
        EditText field = (EditText) search.findViewById(R.id.searchalone_contact_edt);
        // Whitespace only, so the check has to treat a blank entry like an empty one.
        field.setText("   ");
        search.findViewById(R.id.fragmenttitile_saveflag_btn).performClick();
        // Runs any work posted to the main looper before the field's error is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("输入不能为空，请重新输入!", String.valueOf(field.getError()));
        // Null means the rejected search started no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
