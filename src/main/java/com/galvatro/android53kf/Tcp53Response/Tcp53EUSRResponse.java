/*
 * Models a profile-edit reply: the image string at top level and the changed headimg, sex and area
 * two levels down under detail.changed. Reading a changed value goes through
 * getDetail().getChanged() first, and either step returns null when that level is not set.
 */
package com.galvatro.android53kf.Tcp53Response;

/**
 * EUSER 回复：{"cmd":"EUSER","image":"...","detail":{"changed":{"headimg":"...","sex":"...","area":"..."}}}
 */
public class Tcp53EUSRResponse {
    private String image;
    private Detail detail;

    public String getImage() {
        return image;
    }

    public Detail getDetail() {
        return detail;
    }

    public static class Detail {
        private Changed changed;

        public Changed getChanged() {
            return changed;
        }
    }

    public static class Changed {
        private String headimg;
        private String sex;
        private String area;

        public String getHeadimg() {
            return headimg;
        }

        public String getSex() {
            return sex;
        }

        public String getArea() {
            return area;
        }
    }
}
