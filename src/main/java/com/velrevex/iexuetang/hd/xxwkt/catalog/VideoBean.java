/*
 * Read-only holder for the episode-list reply, with field names matching the JSON keys. Each
 * episode in data.list carries a name, a course id and the is_free and is_pay flags.
 */
package com.velrevex.iexuetang.hd.xxwkt.catalog;

import java.util.List;

/**
 * Server reply of resource.resources/get_resources_list: a course's episodes in data.list.
 */
public class VideoBean {

    private VideoDetail data;

    public VideoDetail getData() {
        return data;
    }

    public static class VideoDetail {

        private List<ListBean> list;

        public List<ListBean> getList() {
            return list;
        }

        public static class ListBean {

            private String name;
            /**
             * FixedClassActivity reads the same two keys from this reply, and a value of 1 in
             * either flag lets an episode play without VIP.
             */
            private int is_free;
            private int is_pay;
            private String course_id;

            public String getName() {
                return name;
            }

            public int getIs_free() {
                return is_free;
            }

            public int getIs_pay() {
                return is_pay;
            }

            public String getCourse_id() {
                return course_id;
            }
        }
    }
}
