package com.galvatro.android53kf.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.listener.ListSlipButtonListener;
import com.galvatro.android53kf.utils.ConfigManger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings switch rows (VoiceSetting, SecuritySetActivity): a row shows the stored value of its
 * key, and a tap reaches ListSlipButtonListener with the row's position, which on the app
 * settings page (currentShowing 2) stores the switch under that row's key.
 */
@RunWith(RobolectricTestRunner.class)
public class ListSlipButtonAdaperTest {

    @Test
    public void switchRowShowsStoredValueAndTapStoresItByPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigManger config = ConfigManger.getInstance(activity);
        config.setInt("currentShowing", 2);
        config.setBool("notion_voice", true);
        config.setBool("notion_shock", false);
        ListSlipButtonAdaper adapter = new ListSlipButtonAdaper(new ListSlipButtonListener(activity,
                new String[]{"notion_voice", "notion_shock"}, new String[]{"声音", "振动"}));
        ListView parent = new ListView(activity);

        View row0 = adapter.getView(0, null, parent);
        View row1 = adapter.getView(1, null, parent);
        assertEquals("声音", ((TextView) row0.findViewById(R.id.item_list_slipbutton_tv)).getText().toString());
        View switch0 = row0.findViewById(R.id.item_list_slipbutton_btn);
        View switch1 = row1.findViewById(R.id.item_list_slipbutton_btn);
        assertTrue(switch0.isSelected());
        assertFalse(switch1.isSelected());

        // A tap on row 1 stores notion_shock and leaves notion_voice alone.
        switch1.performClick();
        assertTrue(config.getBool("notion_shock"));
        assertTrue(config.getBool("notion_voice"));

        switch0.performClick();
        assertFalse(switch0.isSelected());
        assertFalse(config.getBool("notion_voice"));
    }
}
