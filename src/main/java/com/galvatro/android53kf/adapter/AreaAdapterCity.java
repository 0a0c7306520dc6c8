package com.galvatro.android53kf.adapter;

import android.content.Context;

import com.galvatro.android53kf.area.Province;

import java.util.List;

/**
 * Rows of the city list of SetMyAreaCity: one name a row.
 */
public class AreaAdapterCity extends AreaAdapter {
    public AreaAdapterCity(Context context, List<Province.City> cities) {
        super(context, cities);
    }
}
