/*
 * Read-only holder for the course-list reply, with field names matching the JSON keys, e.g.
 * course_id. Each course in data.list gives an id and an icon. Fields that are never filled stay
 * null or 0.
 */
package com.velrevex.iexuetang.hd.xxwkt;

import java.util.List;

/**
 * Server reply of resource.subject/course_list: the subject's courses in data.list.
 */
public class SpecialBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private List<ListBean> list;

        public List<ListBean> getList() {
            return list;
        }

        public static class ListBean {

            private int course_id;
            private String icon;

            public int getCourse_id() {
                return course_id;
            }

            public String getIcon() {
                return icon;
            }
        }
    }
}
