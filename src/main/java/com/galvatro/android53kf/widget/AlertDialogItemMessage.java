package com.galvatro.android53kf.widget;

/**
 * One choice of AlertDialogBychuanshao: its text and the type the item listener switches on.
 */
public class AlertDialogItemMessage {
    private String text;
    private int type;

    public AlertDialogItemMessage(String text, int type) {
        this.text = text;
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }
}
