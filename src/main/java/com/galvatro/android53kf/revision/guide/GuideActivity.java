/*
 * Shows a three-page swipeable guide with a radio-button page indicator, and a skip control that
 * ends the guide. onCreate runs initData, initView, setListener and initViewPager in that order,
 * because the listeners and the adapter need the views found first. The "page_from" intent extra
 * picks where skip goes. Skip goes to LoginActivity for "page_logo" and to AboutUsActivity
 * otherwise, then "isFirstIn" is set to 1 in ConfigManger.
 */
package com.galvatro.android53kf.revision.guide;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.activity.loginmodule.LoginActivity;
import com.galvatro.android53kf.activity.set.AboutUsActivity;
import com.galvatro.android53kf.revision.adapter.ViewPagerAdapter;
import com.galvatro.android53kf.utils.ConfigManger;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends MainFragmentActivity {
    private TextView skip;
    private ViewPager viewPager;
    private List<Fragment> list = new ArrayList<Fragment>();
    private RadioGroup radioGroup;
    private ConfigManger configManger;
    /**
     * Overwritten in initData by the "page_from" extra, which is null when the intent lacks it;
     * the skip handler calls equals on the literal, so null is handled there.
     */
    private String pageFrom = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_guide);
        initData();
        initView();
        setListener();
        initViewPager();
    }

    private void initData() {
        configManger = ConfigManger.getInstance(this);
        pageFrom = getIntent().getStringExtra("page_from");
    }

    private void initView() {
        viewPager = (ViewPager) findViewById(R.id.guide_viewpager);
        skip = (TextView) findViewById(R.id.skip);
        radioGroup = (RadioGroup) findViewById(R.id.radio_group);
    }

    private void setListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled reports the leftmost visible page, so the indicator follows the
                // swipe; the radio group must have a child at every page index, 0 to 2.
                RadioButton child = (RadioButton) radioGroup.getChildAt(position);
                child.setChecked(true);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any other value, including a missing extra, leads to AboutUsActivity.
                if ("page_logo".equals(pageFrom)) {
                    GuideActivity.this.startActivity(new Intent(GuideActivity.this, LoginActivity.class));
                } else {
                    GuideActivity.this.startActivity(new Intent(GuideActivity.this, AboutUsActivity.class));
                }
                GuideActivity.this.finish();
                // finish() only schedules closing, so this line still runs and records the flag.
                configManger.setInt("isFirstIn", 1);
            }
        });

    }

    private void initViewPager() {
        // The add order fixes page order, and with it which radio button index each page lights.
        list.add(new Fragment1());
        list.add(new Fragment2());
        list.add(new Fragment3());
        ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), list);

        viewPager.setAdapter(pagerAdapter);
    }
}
