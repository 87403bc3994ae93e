package com.velrevex.iexuetang.hd.xxwkt.course_detail.bean;

import java.util.List;

/**
 * Server reply of resource.course/get_hot_course: one page of courses in data.list and the number
 * of all courses in data.total.
 */
public class HotCourseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private int total;
        private List<ListBean> list;

        public int getTotal() {
            return total;
        }

        public List<ListBean> getList() {
            return list;
        }

        public static class ListBean {

            private int id;
            private String bigimg;

            public int getId() {
                return id;
            }

            public String getBigimg() {
                return bigimg;
            }
        }
    }
}
