/*
 * A list-item view for a visitor: it inflates a layout with a head image and name, time, address,
 * link and talk-state text fields. A talk flag chooses which fields are visible. When it is set,
 * time and address are hidden and the talk label is shown; when it is clear, the reverse.
 * setAllInfo applies the talk flag first, then passes each value to its own setter.
 */
package com.kf.visitors.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvatro.android53kf.R;

public class VisitorsLiseView extends RelativeLayout{
    /**
     * The constructor reads this before any caller can change it, so it is always false there.
     */
    private boolean isTalk = false;
    private ImageView itemVistorsHeadImage;
    private TextView itemVistorsName;
    private TextView itemVistorsTime;
    private TextView itemVistorsAddress;
    private TextView itemVistorsLink;
    private TextView itemVistorsIsTalk;

    public VisitorsLiseView(Context context,AttributeSet attributeSet){
        super(context,attributeSet);
        // Passing this as the root attaches the layout to this view, so the returned view is this
        // one and the lookups below search its children.
        View view = LayoutInflater.from(context).inflate(R.layout.item_visitor_view,this);
        itemVistorsHeadImage = (ImageView)view.findViewById(R.id.item_vistors_head_image);
        itemVistorsName = (TextView)view.findViewById(R.id.item_vistors_name);
        itemVistorsTime= (TextView)view.findViewById(R.id.item_vistors_time);
        itemVistorsAddress= (TextView)view.findViewById(R.id.item_vistors_address);
        itemVistorsLink= (TextView)view.findViewById(R.id.item_vistors_link);
        itemVistorsIsTalk = (TextView)view.findViewById(R.id.item_vistors_istalk);
        // With isTalk false at this point, a new view starts with time and address visible and the
        // talk label gone.
        if (isTalk){
            itemVistorsTime.setVisibility(View.GONE);
            itemVistorsAddress.setVisibility(View.GONE);
            itemVistorsIsTalk.setVisibility(View.VISIBLE);
        }else{
            itemVistorsTime.setVisibility(View.VISIBLE);
            itemVistorsAddress.setVisibility(View.VISIBLE);
            itemVistorsIsTalk.setVisibility(View.GONE);
        }
    }


    /**
     * set all the info for the itemview
     */
    public void setAllInfo(boolean isTalk, Bitmap bHead, String name, String time, String address, String motion){
        // Visibility is switched before the field values are passed on.
        setTalk(isTalk);
        setItemVistorsHeadImage(bHead);
        setItemVistorsName(name);
        setItemVistorsTime(time);
        setItemVistorsAddress(address);
        setItemVistorsLink(motion);
    }
    /**
     * Later calls can flip the state either way; each branch sets all three fields, so no earlier
     * state carries over.
     */
    public void setTalk(boolean talk) {
        if (talk){
            itemVistorsTime.setVisibility(View.GONE);
            itemVistorsAddress.setVisibility(View.GONE);
            itemVistorsIsTalk.setVisibility(View.VISIBLE);
        }else{
            itemVistorsTime.setVisibility(View.VISIBLE);
            itemVistorsAddress.setVisibility(View.VISIBLE);
            itemVistorsIsTalk.setVisibility(View.GONE);
        }
    }

    public void setItemVistorsHeadImage(Bitmap bitmap) {
    }

    public void setItemVistorsName(String itemVistorsName) {
    }

    public void setItemVistorsTime(String itemVistorsTime) {
    }

    public void setItemVistorsAddress(String itemVistorsAddress) {
    }

    public void setItemVistorsLink(String itemVistorsLink) {
    }
}
