/*
 * Holds a course-detail response as plain mutable objects. An outer wrapper carries code, msg,
 * time and a DataBean; the DataBean carries the course's name, images, counters and flags, plus a
 * nested CourseAttrBean of integer IDs. Each class has only private fields with matching getters
 * and setters and no logic. All three implement Serializable, so the whole tree can be written
 * with Java serialization.
 */
package com.velrevex.iexuetang.hd.xxwkt.course_detail.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape. Adding or removing a
 * field changes it, and data serialized with the old shape then fails to deserialize with
 * InvalidClassException.
 */
public class CourseDetailBean implements Serializable {

    /**
     * Kept as a String, so callers must compare codes as text rather than as numbers.
     */
    private String code;
    /**
     * Null until setData is called; getData then returns null.
     */
    private DataBean data;
    private String msg;
    /**
     * Stored as received; no parsing or formatting happens in this class.
     */
    private String time;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Static nested, so it can be created and serialized without an outer instance. It must stay
     * Serializable because serializing the wrapper writes this object too.
     */
    public static class DataBean implements Serializable {

        /**
         * Every int field defaults to 0 when never set, so a 0 cannot be told apart from a missing
         * value.
         */
        private int id;
        private String name;
        /**
         * icon, bigimg and bgimg are separate image strings; none falls back to another when null.
         */
        private String icon;
        private String bigimg;
        private String remark;
        private int sort;
        private String bgimg;
        private int hits;
        /**
         * Stored as a plain int; this class applies no unit or scale to the price.
         */
        private int course_price;
        private int validity;
        /**
         * May be null. The setter stores the given reference, and the getter returns that same
         * object, so changes made through it show up in this bean.
         */
        private CourseAttrBean course_attr;
        /**
         * is_pay, is_collection and is_praise are ints rather than booleans, and this class does
         * not limit them to any set of values.
         */
        private int is_pay;
        private int is_collection;
        private int is_praise;
        /**
         * collection_num and praise_num are separate counters. Setting is_collection or is_praise
         * does not change them, so callers must keep them in step.
         */
        private int collection_num;
        private int praise_num;
        /**
         * resources_count and pay_count are plain counters with no range check; negative values
         * are accepted.
         */
        private int resources_count;
        private int pay_count;
        
        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getBigimg() {
            return bigimg;
        }

        public void setBigimg(String bigimg) {
            this.bigimg = bigimg;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public int getSort() {
            return sort;
        }

        public void setSort(int sort) {
            this.sort = sort;
        }

        public String getBgimg() {
            return bgimg;
        }

        public void setBgimg(String bgimg) {
            this.bgimg = bgimg;
        }

        public int getHits() {
            return hits;
        }

        public void setHits(int hits) {
            this.hits = hits;
        }

        public int getCourse_price() {
            return course_price;
        }

        public void setCourse_price(int course_price) {
            this.course_price = course_price;
        }

        public int getValidity() {
            return validity;
        }

        public void setValidity(int validity) {
            this.validity = validity;
        }

        /**
         * Returns the stored nested object itself, not a copy.
         */
        public CourseAttrBean getCourse_attr() {
            return course_attr;
        }

        public void setCourse_attr(CourseAttrBean course_attr) {
            this.course_attr = course_attr;
        }

        public int getIs_pay() {
            return is_pay;
        }

        public void setIs_pay(int is_pay) {
            this.is_pay = is_pay;
        }

        public int getIs_collection() {
            return is_collection;
        }

        public void setIs_collection(int is_collection) {
            this.is_collection = is_collection;
        }

        public int getIs_praise() {
            return is_praise;
        }

        public void setIs_praise(int is_praise) {
            this.is_praise = is_praise;
        }

        public int getCollection_num() {
            return collection_num;
        }

        public void setCollection_num(int collection_num) {
            this.collection_num = collection_num;
        }

        public int getPraise_num() {
            return praise_num;
        }

        public void setPraise_num(int praise_num) {
            this.praise_num = praise_num;
        }

        public int getResources_count() {
            return resources_count;
        }

        public void setResources_count(int resources_count) {
            this.resources_count = resources_count;
        }

        public int getPay_count() {
            return pay_count;
        }

        public void setPay_count(int pay_count) {
            this.pay_count = pay_count;
        }

        /**
         * Must also implement Serializable, or serializing a DataBean with a non-null course_attr
         * would throw NotSerializableException.
         */
        public static class CourseAttrBean implements Serializable {

            /**
             * All twelve IDs are ints that default to 0 when never set.
             */
            private int course_id;
            private int module_id;
            private int xueduan_id;
            private int xueke_id;
            private int nianji_id;
            private int press_id;
            private int nianfen_id;
            private int age_id;
            private int scenario_id;
            private int xueqi_id;
            private int zhuanti_id;
            private int orter_id;

            public int getCourse_id() {
                return course_id;
            }

            public void setCourse_id(int course_id) {
                this.course_id = course_id;
            }

            public int getModule_id() {
                return module_id;
            }

            public void setModule_id(int module_id) {
                this.module_id = module_id;
            }

            public int getXueduan_id() {
                return xueduan_id;
            }

            public void setXueduan_id(int xueduan_id) {
                this.xueduan_id = xueduan_id;
            }

            public int getXueke_id() {
                return xueke_id;
            }

            public void setXueke_id(int xueke_id) {
                this.xueke_id = xueke_id;
            }

            public int getNianji_id() {
                return nianji_id;
            }

            public void setNianji_id(int nianji_id) {
                this.nianji_id = nianji_id;
            }

            public int getPress_id() {
                return press_id;
            }

            public void setPress_id(int press_id) {
                this.press_id = press_id;
            }

            public int getNianfen_id() {
                return nianfen_id;
            }

            public void setNianfen_id(int nianfen_id) {
                this.nianfen_id = nianfen_id;
            }

            public int getAge_id() {
                return age_id;
            }

            public void setAge_id(int age_id) {
                this.age_id = age_id;
            }

            public int getScenario_id() {
                return scenario_id;
            }

            public void setScenario_id(int scenario_id) {
                this.scenario_id = scenario_id;
            }

            public int getXueqi_id() {
                return xueqi_id;
            }

            public void setXueqi_id(int xueqi_id) {
                this.xueqi_id = xueqi_id;
            }

            public int getZhuanti_id() {
                return zhuanti_id;
            }

            public void setZhuanti_id(int zhuanti_id) {
                this.zhuanti_id = zhuanti_id;
            }

            public int getOrter_id() {
                return orter_id;
            }

            public void setOrter_id(int orter_id) {
                this.orter_id = orter_id;
            }
        }
    }
}
