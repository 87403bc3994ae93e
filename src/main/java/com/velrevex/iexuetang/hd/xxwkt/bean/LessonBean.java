package com.velrevex.iexuetang.hd.xxwkt.bean;

import java.io.Serializable;

/**
 * 课程列表每一项 The type Lesson bean.
 */
public class LessonBean implements Serializable {

    /**
     * The Id.
     */
    private String id;
    /**
     * The Name.
     */
    private String name;
    /**
     * The Icon.
     */
    private String icon;
    /**
     * The Bigimg.
     */
    private String bigimg;
    /**
     * The Sort.
     */
    private int sort;
    /**
     * The Is limit display.
     */
    private boolean isLimitDisplay;
    /**
     * The Course id.
     */
    private String course_id;
    /**
     * The Create time.
     */
    private String create_time;
    /**
     * The Update time.
     */
    private String update_time;
    /**
     * The Status.
     */
    private int status;
    /**
     * The Del.
     */
    private int del;
    /**
     * The Bgimg.
     */
    private String bgimg;
    /**
     * The Remark.
     */
    private String remark;

    /**
     * 模块对应格式id
     */
    private String format_id;


    /**
     * The getters return the stored reference as is, and every field stays null until it is set.
     */
    public String getId() {
        return id;
    }

    /**
     * Sets id.
     *
     * @param id the id
     * @return this bean
     */
    public LessonBean setId(String id) {
        // Each setter returns this, so calls can be chained. The return type is LessonBean, so a
        // chain on a subclass loses the subclass type.
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    /**
     * Sets name.
     *
     * @param name the name
     * @return this bean
     */
    public LessonBean setName(String name) {
        this.name = name;
        return this;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Sets icon.
     *
     * @param icon the icon
     * @return this bean
     */
    public LessonBean setIcon(String icon) {
        this.icon = icon;
        return this;
    }

    public String getBigimg() {
        return bigimg;
    }

    /**
     * Sets bigimg.
     *
     * @param bigimg the bigimg
     * @return this bean
     */
    public LessonBean setBigimg(String bigimg) {
        this.bigimg = bigimg;
        return this;
    }

    public int getSort() {
        return sort;
    }

    /**
     * Sets sort.
     *
     * @param sort the sort
     * @return this bean
     */
    public LessonBean setSort(int sort) {
        this.sort = sort;
        return this;
    }

    /**
     * The getter is named isLimitDisplay with no "get" prefix, so tools that follow bean naming
     * see the property as "limitDisplay".
     */
    public boolean isLimitDisplay() {
        return isLimitDisplay;
    }

    /**
     * Sets limit display.
     *
     * @param limitDisplay the limit display
     * @return this bean
     */
    public LessonBean setLimitDisplay(boolean limitDisplay) {
        // Field and parameter names differ here, so no "this." is needed.
        isLimitDisplay = limitDisplay;
        return this;
    }

    /**
     * The course id is held as a String. Callers that need a number have to parse it, and a
     * non-numeric value will throw.
     */
    public String getCourse_id() {
        return course_id;
    }

    /**
     * Sets course id.
     *
     * @param course_id the course id
     * @return this bean
     */
    public LessonBean setCourse_id(String course_id) {
        this.course_id = course_id;
        return this;
    }

    /**
     * The times are kept as raw strings. No date parsing or format check happens in this class.
     */
    public String getCreate_time() {
        return create_time;
    }

    /**
     * Sets create time.
     *
     * @param create_time the create time
     * @return this bean
     */
    public LessonBean setCreate_time(String create_time) {
        this.create_time = create_time;
        return this;
    }

    public String getUpdate_time() {
        return update_time;
    }

    /**
     * Sets update time.
     *
     * @param update_time the update time
     * @return this bean
     */
    public LessonBean setUpdate_time(String update_time) {
        this.update_time = update_time;
        return this;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Sets status.
     *
     * @param status the status
     * @return this bean
     */
    public LessonBean setStatus(int status) {
        this.status = status;
        return this;
    }

    /**
     * del and status are plain ints with no named constants in this class, so their meanings are
     * set wherever they are read.
     */
    public int getDel() {
        return del;
    }

    /**
     * Sets del.
     *
     * @param del the del
     * @return this bean
     */
    public LessonBean setDel(int del) {
        this.del = del;
        return this;
    }

    public String getBgimg() {
        return bgimg;
    }

    /**
     * Sets bgimg.
     *
     * @param bgimg the bgimg
     * @return this bean
     */
    public LessonBean setBgimg(String bgimg) {
        this.bgimg = bgimg;
        return this;
    }

    public String getRemark() {
        return remark;
    }

    /**
     * Sets remark.
     *
     * @param remark the remark
     * @return this bean
     */
    public LessonBean setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    /**
     * The format id is a String like the other ids, so it compares with equals, not ==.
     */
    public String getFormat_id() {
        return format_id;
    }

    /**
     * Sets format id.
     *
     * @param format_id the format id
     * @return this bean
     */
    public LessonBean setFormat_id(String format_id) {
        this.format_id = format_id;
        return this;
    }
}
