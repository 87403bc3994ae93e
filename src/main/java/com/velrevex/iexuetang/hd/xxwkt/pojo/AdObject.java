/*
 * Holds one ad's data (id, display name, AdType, an image URL or drawable resource, an enabled
 * flag, and the target used in video, web or course mode) so it can be passed between components
 * through a Parcel. The public constructor fixes id, name and type and sets a default loading
 * drawable; the setters fill in the rest afterwards. The Parcel constructor must read the fields
 * in exactly the order writeToParcel writes them.
 */
package com.velrevex.iexuetang.hd.xxwkt.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.pojo.Enums.AdType;

/**
 * 广告 数据对象
 */

public class AdObject implements Parcelable{

    /**
     * Parcel reads use CREATOR to rebuild instances; each one is built by the protected Parcel
     * constructor, and newArray only allocates an empty array.
     */
    public static final Creator<AdObject> CREATOR = new Creator<AdObject>() {
        @Override
        public AdObject createFromParcel(Parcel in) {
            return new AdObject(in);
        }

        @Override
        public AdObject[] newArray(int size) {
            return new AdObject[size];
        }
    };

    private String ID;
    private AdType adType;
    private String imageURL;
    private String name;
    private int imageRes;
    private boolean isEnable;

    private String videoUrl;    //视频模式的URL
    private String webUrl;      //网页模式的URL
    private String courseID;    //课程模式的ID

    public AdObject(String ID, String name, AdType adType) {
        this.ID = ID;
        this.name = name;
        this.adType = adType;
        // Every new ad starts with the loading drawable as its image resource until setImageRes
        // replaces it; imageURL and the mode targets stay null until set.
        imageRes = R.drawable.loading_big_bg;
    }

    /**
     * Reads ID, imageURL, imageRes, the enabled byte, videoUrl, webUrl, courseID, adType and name,
     * in the same order writeToParcel writes them; moving one read shifts every later field into
     * the wrong slot.
     */
    protected AdObject(Parcel in) {
        ID = in.readString();
        imageURL = in.readString();
        imageRes = in.readInt();
        // The flag travels as a byte, 1 for true and 0 for false; any nonzero byte reads back as
        // true.
        isEnable = in.readByte() != 0;
        videoUrl = in.readString();
        webUrl = in.readString();
        courseID = in.readString();
        // The enum travels as a Serializable and comes back as the same AdType constant.
        adType = (AdType) in.readSerializable();
        name = in.readString();
    }

    public String getID() {
        return ID;
    }

    public AdType getAdType() {
        return adType;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getName() {
        return name;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public int getImageRes() {
        return imageRes;
    }

    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public String getCourseID() {
        return courseID;
    }

    public void setCourseID(String courseID) {
        this.courseID = courseID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ID);
        dest.writeString(imageURL);
        dest.writeInt(imageRes);
        dest.writeByte((byte) (isEnable ? 1 : 0));
        dest.writeString(videoUrl);
        dest.writeString(webUrl);
        dest.writeString(courseID);
        dest.writeSerializable(adType);
        dest.writeString(name);
    }
}
