package com.velrevex.iexuetang.hd.xxwkt.bean;

/**
 * Server reply of resource.subject/get_subject_detail: the subject's background in data.
 */
public class SpecialBg {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String background;

        public String getBackground() {
            return background;
        }
    }
}
