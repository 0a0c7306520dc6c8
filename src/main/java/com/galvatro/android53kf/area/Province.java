package com.galvatro.android53kf.area;

import java.util.List;

/**
 * A province of the area picker, read with Gson from assets/area/citys.json. id is the GB/T 2260
 * province code (81 Hong Kong, 82 Macau: picked without a city).
 */
public class Province {
    public String id;
    public String name;
    public List<City> cities;

    @Override
    public String toString() {
        return name;
    }

    public static class City {
        public String name;

        @Override
        public String toString() {
            return name;
        }
    }
}
