/*
 * Holds one course entry's two titles, teacher name, cover URL, video id and pay flag, for use in
 * course lists and for passing between components through a Parcel. Every field except needPay is
 * fixed at construction and only has a getter. The Parcel constructor reads the six fields in the
 * same order writeToParcel writes them.
 */
package com.velrevex.iexuetang.hd.xxwkt.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public final class ClassItem implements Parcelable{

    public static final Creator<ClassItem> CREATOR = new Creator<ClassItem>() {
        @Override
        public ClassItem createFromParcel(Parcel in) {
            return new ClassItem(in);
        }

        @Override
        public ClassItem[] newArray(int size) {
            return new ClassItem[size];
        }
    };

    /**
     * 标题
     */
    private String title1, title2;

    /**
     * 老师
     */
    private String teacherName;

    /**
     * 封面URL
     */
    private String coverURL;

    /**
     * 视频ID
     */
    private String VID;


    /**
     * 是否需要付费
     */
    private boolean needPay;


    /**
     * All six values are taken as given with no checks, so any String may be null.
     */
    public ClassItem(String title1, String title2, String teacherName, String coverURL, String VID, boolean needPay) {
        this.title1 = title1;
        this.title2 = title2;
        this.teacherName = teacherName;
        this.coverURL = coverURL;
        this.VID = VID;
        this.needPay = needPay;
    }

    /**
     * Reads title1, title2, teacherName, coverURL, VID and then the pay byte; this order must
     * match writeToParcel or the fields land in the wrong slots.
     */
    protected ClassItem(Parcel in) {
        title1 = in.readString();
        title2 = in.readString();
        teacherName = in.readString();
        coverURL = in.readString();
        VID = in.readString();
        // The pay flag travels as a byte; any nonzero value reads back as true.
        needPay = in.readByte() != 0;
    }

    public String getTitle1() {
        return title1;
    }

    public String getTitle2() {
        return title2;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public String getCoverURL() {
        return coverURL;
    }

    public String getVID() {
        return VID;
    }

    public boolean isNeedPay() {
        return needPay;
    }

    /**
     * needPay is the only field that can change after construction.
     */
    public void setNeedPay(boolean needPay) {
        this.needPay = needPay;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title1);
        dest.writeString(title2);
        dest.writeString(teacherName);
        dest.writeString(coverURL);
        dest.writeString(VID);
        // Written last as 1 or 0, the same way the Parcel constructor reads it back.
        dest.writeByte((byte) (needPay ? 1 : 0));
    }
}
