/*
 * Screen that inflates activity_new_vistor_layout when created and keeps its vistor_new_list
 * ListView in a field for later use.
 */
package com.kf.visitors.reversion;

import android.os.Bundle;
import android.widget.ListView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.activity.MainFragmentActivity;

public class VistorNewActivity extends MainFragmentActivity{

    private ListView vistorList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_vistor_layout);
        findView();
    }

    /**
     * findViewById searches the layout set by setContentView, so this runs only after onCreate has
     * set the content view.
     */
    private void findView(){
        vistorList=(ListView)findViewById(R.id.vistor_new_list);

    }


}
