/*
 * Runs the login screen. It prefills saved accounts from the Userinfo table and sends login and
 * forgot-password requests over HTTP through Http53PostClient. When opened from the launcher, it
 * logs in automatically with the account marked used. Any isFirstIn value other than 1 sends the
 * user to the intro pages before any view exists. Each login resets the stored accounts through
 * update_userinfo_isUsed, then posts LGN with request code 1005 and asks Tcp53ConnectService to
 * stop.
 */
package com.galvatro.android53kf.activity.loginmodule;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.SQL;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.Tcp53Service.Tcp53ConnectService;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.http53client.Http53PostClient;
import com.galvatro.android53kf.revision.guide.GuideActivity;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 登录界面, the launcher. A first run goes to the intro pages; a start from the launcher logs in
 * with the saved account marked used.
 */
public class LoginActivity extends MainFragmentActivity implements View.OnClickListener {

    private AutoCompleteTextView login_account_edt;
    private EditText login_password_edt;
    private ConfigManger configManger;
    private SqlDbMethod dbMethod;

    /** A Userinfo row; SelectSQL fills it by column name. */
    public static class Userinfo {
        /**
         * These field names must match the column names the rows are filled by, so renaming one
         * leaves that value null.
         */
        String account;
        String password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configManger = ConfigManger.getInstance(this);
        // With any isFirstIn other than 1, GuideActivity starts with page_from "page_logo" and
        // this screen finishes; the return skips setContentView, so FindView and InitData never
        // run on that path.
        if (configManger.getInt("isFirstIn") != 1) {
            Intent intent = new Intent(this, GuideActivity.class);
            intent.putExtra("page_from", "page_logo");
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        dbMethod = SqlDbMethod.getInstance(this);
        FindView();
        InitData();
    }

    private void FindView() {
        login_account_edt = (AutoCompleteTextView) findViewById(R.id.login_account_edt);
        login_password_edt = (EditText) findViewById(R.id.login_password_edt);
        findViewById(R.id.login_btn).setOnClickListener(this);
        findViewById(R.id.login_register_tv).setOnClickListener(this);
        findViewById(R.id.login_forget_tv).setOnClickListener(this);
        login_account_edt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 选中已保存的账号, 填入其密码
                List<Userinfo> rows = dbMethod.SelectSQL(SQL.SQLUserinfo.select_password,
                        new String[]{login_account_edt.getText().toString()}, new Userinfo());
                // The password is looked up again by the chosen account text and taken from the
                // first returned row; a null result leaves the password field as it was.
                if (rows != null) {
                    login_password_edt.setText(rows.get(0).password);
                }
            }
        });
    }

    private void InitData() {
        // 已保存的账号, newest first
        List<Userinfo> saved = dbMethod.SelectSQL(SQL.SQLUserinfo.select_all_userinfo, null, new Userinfo());
        // With no saved rows the dropdown gets no adapter and both fields stay empty. Otherwise
        // every account goes into the dropdown, and the first row prefills the account and
        // password.
        if (saved != null) {
            List<String> accounts = new ArrayList<String>();
            for (Userinfo userinfo : saved) {
                accounts.add(userinfo.account);
            }
            login_account_edt.setAdapter(new ArrayAdapter<String>(this,
                    android.R.layout.simple_dropdown_item_1line, accounts));
            login_account_edt.setText(saved.get(0).account);
            login_password_edt.setText(saved.get(0).password);
        }
        // A forced logout arrives with isForceToLeave "NCO" and only shows a toast; the auto-login
        // sits in the else branch, so that start never logs in by itself.
        if ("NCO".equals(getIntent().getStringExtra("isForceToLeave"))) {
            Filestool.ShowToast(this, "您的账号已经被强制下线");
        } else if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            // 自动登录: only from the launcher, so a forced logout stays on this screen.
            List<Userinfo> used = dbMethod.SelectSQL(SQL.SQLUserinfo.select_userinfo_isUsed,
                    new String[]{"1"}, new Userinfo());
            // The first row whose isUsed is "1" supplies the account and password for the
            // automatic login.
            if (used != null) {
                login(used.get(0).account, used.get(0).password);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The account is trimmed but the password is not, so spaces typed in a password are sent
        // as they are.
        String account = login_account_edt.getText().toString().trim();
        switch (v.getId()) {
            case R.id.login_btn:
                String password = login_password_edt.getText().toString();
                if (account.isEmpty() || password.isEmpty()) {
                    Filestool.ShowToast(this, "账号和密码不能为空");
                } else {
                    login(account, password);
                }
                break;
            case R.id.login_register_tv:
                startActivity(new Intent(this, Registered.class));
                break;
            case R.id.login_forget_tv:
                // With an empty account no FGT request is sent; the account field gets focus and
                // an error mark instead.
                if (account.isEmpty()) {
                    login_account_edt.requestFocus();
                    login_account_edt.setError("请输入手机号码");
                } else {
                    // ValidationPhone and ResetPassWord read the account from here.
                    configManger.setString("Account", account);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("cmd", "FGT");
                    params.put("account", account);
                    // The FGT post carries only cmd and account, and passes FGT_CODE where login
                    // passes 1005.
                    new Http53PostClient(this).execute(Http53PostClient.URLlogin, params,
                            Http53PostClient.FGT_CODE);
                }
                break;
            default:
                break;
        }
    }

    private void login(String account, String password) {
        dbMethod.execSQL(SQL.SQLUserinfo.update_userinfo_isUsed);// 将已存的登录账号记录停用
        Map<String, String> params = new HashMap<String, String>();
        params.put("cmd", "LGN");
        params.put("account", account);
        params.put("password", password);
        // The third argument, 1005 here, is the request code the post client gets for LGN, as
        // FGT_CODE is for FGT.
        new Http53PostClient(this).execute(Http53PostClient.URLlogin, params, 1005);
        // The TCP connection service, found by its class name, is asked to stop right after the
        // login post is handed to the client.
        Filestool.TryStopService(this, Tcp53ConnectService.class.getName());
    }
}
