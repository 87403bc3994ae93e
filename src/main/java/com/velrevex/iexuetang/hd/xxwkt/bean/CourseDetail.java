/*
 * Extends LessonBean with public fields for a course's detail: a UI selection flag, module id,
 * counts, collection, praise and pay flags, and a nested CourseDetailAttr.
 */
package com.velrevex.iexuetang.hd.xxwkt.bean;

/**
 * 视频详情
 */

public class CourseDetail extends LessonBean {

    //是否选中
    public boolean isSelected;

    /**
     * 模块id
     */
    public String moduleId;

    public int collection;
    public int praise_num;
    public int resources_count;//课程集合
    public int is_collection;
    public int hits;
    public int pay_count;
    public int is_pay;
    public int collection_num;
    public int is_praise;
    public CourseDetailAttr course_attr;

}
