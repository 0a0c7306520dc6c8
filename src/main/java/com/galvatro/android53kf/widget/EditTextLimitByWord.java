package com.galvatro.android53kf.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Single edit row of the profile pages. It is the ButtonWithTalkHistory row: hint from chuanshao
 * index 1, length limit from index 13 (20 characters when absent), getText trimmed.
 */
public class EditTextLimitByWord extends ButtonWithTalkHistory {

    public EditTextLimitByWord(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
