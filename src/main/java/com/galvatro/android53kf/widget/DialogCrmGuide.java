package com.galvatro.android53kf.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galvatro.android53kf.R;

/**
 * Full-screen hint shown once in the chat screen, telling where the CRM function is; the caller
 * closes it on a tap on getCrm_guide_layout().
 */
public class DialogCrmGuide extends Dialog {
    private View crm_guide_layout;

    public DialogCrmGuide(Context context, int theme, boolean cancelable) {
        super(context, theme);
        setContentView(R.layout.dialog_crm_guide);
        setCancelable(cancelable);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        crm_guide_layout = findViewById(R.id.crm_guide_layout);
    }

    public View getCrm_guide_layout() {
        return crm_guide_layout;
    }
}
