/*
 * A RelativeLayout that inflates an item with a label, an editable text field, an icon and a
 * button container, set up from the chuanshao styleable attributes. As with the plain variant,
 * only the two-argument XML constructor stores the context, reads the attributes and inflates the
 * child. FindView must run after the attributes are read, because it applies the label, text,
 * hint, length limit, icon visibility, editability and label width all at once.
 */
package com.galvatro.android53kf.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.utils.Log;

public class ButtonWithTalkHistory extends RelativeLayout {
    private TextView item_buttonwithtalkhistory_before_tv;
    private EditText item_buttonwithtalkhistory_tv;
    private RelativeLayout item_buttonwithtalkhistory_btn;
    private ImageView image;
    private static final String TAG = "buttonwithtalkhistory";
    private Context context;
    private String before_tv;
    private String centre_tv;

    /**
     * Both flags default to true when the attribute is absent.
     */
    private boolean is_show;
    private boolean edit_able;
    // 提示
    private String hints;
    // 文字有效长度
    private int max_length;


    private View child;
    private int label_width;

    public ButtonWithTalkHistory(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }

    public ButtonWithTalkHistory(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.chuanshao);
        before_tv = ta.getString(R.styleable.chuanshao_cs00_text);
        centre_tv = ta.getString(R.styleable.chuanshao_cs04_centreText);
        is_show = ta.getBoolean(R.styleable.chuanshao_cs02_showIcon, true);
        edit_able = ta.getBoolean(R.styleable.chuanshao_cs03_editable, true);
        hints = ta.getString(R.styleable.chuanshao_cs01_hint);
        // The maximum input length defaults to 20 characters.
        max_length = ta.getInt(R.styleable.chuanshao_cs13_maxLength, 20);
        label_width = ta.getLayoutDimension(R.styleable.chuanshao_cs07_labelWidth, -1);
        ta.recycle();
        this.child = LayoutInflater.from(context).inflate(
                R.layout.item_buttonwithtalkhistory, null);
        FindView();
        this.addView(child);
    }

    public ButtonWithTalkHistory(Context context) {
        super(context);
    }

    private void FindView() {
        if (child != null) {
            image = (ImageView) child
                    .findViewById(R.id.item_buttonwithtalkhistory_imgv);
            item_buttonwithtalkhistory_before_tv = (TextView) child
                    .findViewById(R.id.item_buttonwithtalkhistory_before_tv);
            item_buttonwithtalkhistory_tv = (EditText) child
                    .findViewById(R.id.item_buttonwithtalkhistory_tv);
            item_buttonwithtalkhistory_btn = (RelativeLayout) child
                    .findViewById(R.id.item_buttonwithtalkhistory_btn);
            item_buttonwithtalkhistory_before_tv.setText(before_tv);
            item_buttonwithtalkhistory_tv.setText(centre_tv);
            item_buttonwithtalkhistory_tv.setHint(hints);
            // The length filter caps typed input at max_length characters.
            item_buttonwithtalkhistory_tv.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max_length)});
            // INVISIBLE hides the icon but keeps the space it takes in the layout.
            if (!is_show) {
                image.setVisibility(View.INVISIBLE);
            }
            // A non-editable field is disabled and shows the hint string as its text, which
            // replaces the centre text set above.
            if (!edit_able) {
                item_buttonwithtalkhistory_tv.setEnabled(false);
                item_buttonwithtalkhistory_tv.setText(hints);
            }

            Log.logD(TAG, "layout_with:" + label_width);
            // The label width is applied only when set; -1 covers both an absent value and
            // match_parent.
            if (label_width != -1) {
                ViewGroup.LayoutParams lp = item_buttonwithtalkhistory_before_tv.getLayoutParams();
                lp.width = label_width;
                item_buttonwithtalkhistory_before_tv.setLayoutParams(lp);
                item_buttonwithtalkhistory_before_tv.requestLayout();
            }

        } else {
            Log.logD(TAG, "View: " + child);
        }
    }

    /**
     * The returned text is trimmed, so "  abc " comes back as "abc" and whitespace-only input
     * gives an empty string.
     */
    public String getText() {
        return item_buttonwithtalkhistory_tv.getText().toString().trim();
    }

    /**
     * A click listener that moves focus to the text field, shows its cursor and toggles the soft
     * keyboard.
     */
    class selectEditText implements OnClickListener {

        @Override
        public void onClick(View view) {
            item_buttonwithtalkhistory_tv.requestFocus();
            item_buttonwithtalkhistory_tv.setCursorVisible(true);
            InputMethodManager imm = (InputMethodManager) item_buttonwithtalkhistory_tv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The call toggles the keyboard: it shows it if hidden, and when hiding it closes it
            // only if it was shown implicitly.
            imm.toggleSoftInput(0,
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    public void setText(String msg) {
        item_buttonwithtalkhistory_tv.setText(msg);
    }
}
