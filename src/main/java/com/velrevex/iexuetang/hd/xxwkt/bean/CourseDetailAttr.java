/*
 * A Serializable holder of a course's integer attribute ids (course_id, module_id, xueduan_id,
 * xueke_id and the rest), each 0 when not set.
 */
package com.velrevex.iexuetang.hd.xxwkt.bean;

import java.io.Serializable;

/**
 * course_attr
 */

public class CourseDetailAttr implements Serializable {

    public int course_id;
    public int scenario_id;
    public int module_id;
    public int orter_id;
    public int xueduan_id;
    public int xueke_id;
    public int nianji_id;
    public int zhuanti_id;
    public int press_id;
    public int nianfen_id;
    public int xueqi_id;
    public int age_id;


}
