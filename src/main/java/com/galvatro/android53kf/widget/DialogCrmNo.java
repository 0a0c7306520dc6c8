package com.galvatro.android53kf.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.galvatro.android53kf.R;

/**
 * Shown when the company has no CRM: open it now (open_crm_now), read about it
 * (cosult_crm_info) or cancel (crm_cancel_btn). The caller handles the three buttons.
 */
public class DialogCrmNo extends Dialog {
    private View cancelDialog, open_crm_now, cosult_crm_info;

    public DialogCrmNo(Context context, int theme, boolean cancelable) {
        super(context, theme);
        setContentView(R.layout.dialog_crm_no);
        setCancelable(cancelable);
        cancelDialog = findViewById(R.id.crm_cancel_btn);
        open_crm_now = findViewById(R.id.open_crm_now);
        cosult_crm_info = findViewById(R.id.cosult_crm_info);
    }

    public View getCancelDialog() {
        return cancelDialog;
    }

    public View getOpen_crm_now() {
        return open_crm_now;
    }

    public View getCosult_crm_info() {
        return cosult_crm_info;
    }
}
