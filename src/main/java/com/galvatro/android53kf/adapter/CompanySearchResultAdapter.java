/*
 * Shows one row per company of a QCOM search reply, with the company name and note. The list is
 * held by reference, so it must be changed on the main thread and followed by
 * notifyDataSetChanged.
 */
package com.galvatro.android53kf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.Tcp53Response.Tcp53QCOMDetailResponse;

import java.util.List;

/**
 * Rows of the company search result (QCOM): the company's name and note.
 */
public class CompanySearchResultAdapter extends BaseAdapter {

    /**
     * Kept only to get a LayoutInflater in getView.
     */
    private Context context;
    private List<Tcp53QCOMDetailResponse> list;

    public CompanySearchResultAdapter(Context context, List<Tcp53QCOMDetailResponse> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing the parent with attachToRoot false applies the layout params without adding
            // the row to the list.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_company_search_result, parent, false);
        }
        // A null name or note would show as an empty view.
        Tcp53QCOMDetailResponse company = list.get(position);
        ((TextView) convertView.findViewById(R.id.item_company_search_name_tv)).setText(company.getCompany_name());
        ((TextView) convertView.findViewById(R.id.item_company_search_note_tv)).setText(company.getNote());
        return convertView;
    }
}
