package com.galvatro.android53kf.area;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the provinces and their cities bundled in assets/area/citys.json.
 */
public class areaUnit {
    private static final String CITYS_FILE = "area/citys.json";

    /** The provinces in file order; an empty list when the file cannot be read. */
    public static List<Province> parseCitys(Context context) {
        try {
            InputStreamReader reader = new InputStreamReader(context.getAssets().open(CITYS_FILE), "UTF-8");
            try {
                List<Province> provinces = new Gson().fromJson(reader, new TypeToken<List<Province>>() {
                }.getType());
                return provinces != null ? provinces : new ArrayList<Province>();
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            android.util.Log.e("areaUnit", "parseCitys: " + e.toString());
            return new ArrayList<Province>();
        }
    }
}
