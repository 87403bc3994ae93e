/*
 * Holds one playable video: its ID and name, up to three source URLs keyed by QUALITY, flags for
 * decoding, payment and M3U8, a cover image, and the raw server JSON. Sources are plain strings
 * until getSourceURI turns them into Uris, and an empty or null string counts as a missing source.
 * The object travels in Parcels with a fixed field order. Two objects are equal when their name
 * and ID match.
 */
package com.alvoro.playerlibrary.ijk.Video;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alvoro.playerlibrary.ijk.Video.Core.ICore.QUALITY;

/**
 * 响应外部传来的视频列表数据的格式
 */
public final class PlayableObject implements Parcelable {

    private String ID;
    private String name;
    /**
     * An empty string means no source; both constructors fill only normalSource, so the other two
     * stay empty until their setters run.
     */
    private String normalSource = "";
    private String highSource = "";
    private String superSource = "";
    private String bigimg;

    //是否加密
    private boolean needDecode;
    //是否设置VIP观看
    private boolean needPay;
    //是否为M3U8地址
    private boolean isM3U8;

    //用于携带原始服务器的JSON数据
    private String rawJson;

    /**
     * bigimg stays null with this constructor.
     */
    public PlayableObject(String ID, String name, String url, boolean needDecode, boolean needPay, boolean isM3U8) {
        this.ID = ID;
        this.name = name;
        this.normalSource = url;
        this.needDecode = needDecode;
        this.needPay = needPay;
        this.isM3U8 = isM3U8;
    }

    public PlayableObject(String ID, String name, String url, boolean needDecode, boolean needPay, boolean isM3U8, String img) {
        this.ID = ID;
        this.name = name;
        this.normalSource = url;
        this.needDecode = needDecode;
        this.needPay = needPay;
        this.isM3U8 = isM3U8;
        this.bigimg = img;
    }

    /**
     * Read order must match writeToParcel exactly.
     */
    private PlayableObject(Parcel in) {
        // rawJson comes first and ID last, exactly as writeToParcel writes them.
        this.rawJson = in.readString();
        this.name = in.readString();
        this.normalSource = in.readString();
        this.bigimg = in.readString();
        this.highSource = in.readString();
        this.superSource = in.readString();
        // Booleans travel as ints: 1 is true, and any other value is read as false.
        this.needDecode = in.readInt() == 1;
        this.needPay = in.readInt() == 1;
        this.isM3U8 = in.readInt() == 1;
        ID=in.readString();
    }

    public String getID(){
        return ID;
    }

    public String getName() {
        return name;
    }

    public String getBg() {
        return bigimg;
    }

    public void setBg(String url) {
        this.bigimg = url;
    }

    /**
     * 设置普清视频源
     * @param source URI
     */
    public void setNormalSource(String source){
        // Setters accept any string; an empty one makes that quality count as missing.
        this.normalSource = source;
    }

    /**
     * 设置高清视频源
     * @param source URI
     */
    public void setHighSource(String source){
        this.highSource = source;
    }

    /**
     * 设置超清视频源
     * @param source URI
     */
    public void setSuperSource(String source){
        this.superSource = source;
    }

    /**
     * 根据用户选择的清晰度，返回视频视频链接地址
     * @param quality 选择的清晰度
     */
    @Nullable
    public Uri getSourceURI(QUALITY quality) {
        String output = getSourceString(quality);
        // A missing source yields the shared Uri.EMPTY instance, which callers compare by
        // reference.
        return TextUtils.isEmpty(output) ? Uri.EMPTY : Uri.parse(output);
    }

    @Nullable
    public String getSourceString(QUALITY quality) {
        String output;

        switch (quality) {
            case 普清:
                output = normalSource;
                break;

            case 高清:
                output = highSource;
                break;

            case 超清:
                output = superSource;
                break;

            // Any other QUALITY constant falls back to the normal source.
            default:
                output = normalSource;
                break;
        }

        // Example: after setHighSource(""), getSourceString(QUALITY.高清) returns null and
        // getSourceURI returns Uri.EMPTY.
        return TextUtils.isEmpty(output) ? null : output;
    }

    public boolean isNeedPay() {
        return needPay;
    }

    public boolean isNeedDecode() {
        return needDecode;
    }

    public boolean isM3U8() {
        return isM3U8;
    }

    public void setRawJson(String rawJson) {
        this.rawJson = rawJson;
    }

    public String getRawJson() {
        return this.rawJson;
    }

    @Override
    public int hashCode() {
        // Needs both name and ID to be non-null. It is built from the same two fields that equals
        // compares, so equal objects share a hash.
        return name.hashCode() + ID.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Null strings are written as null and read back as null by the Parcel constructor.
        parcel.writeString(rawJson);
        parcel.writeString(name);
        parcel.writeString(normalSource);
        parcel.writeString(bigimg);
        parcel.writeString(highSource);
        parcel.writeString(superSource);
        parcel.writeInt(needDecode ? 1 : 0);
        parcel.writeInt(needPay ? 1 : 0);
        parcel.writeInt(isM3U8 ? 1 : 0);
        parcel.writeString(ID);
    }

    @Override
    public boolean equals(Object obj) {
        // Equal when name and ID are equal, the two values hashCode is made from.
        return obj instanceof PlayableObject && name.equals(((PlayableObject) obj).name) && ID.equals(((PlayableObject) obj).ID);
    }

    public static final Creator<PlayableObject> CREATOR = new Creator<PlayableObject>() {
        @Override
        public PlayableObject createFromParcel(Parcel parcel) {
            // Rebuilds the object through the private Parcel constructor.
            return new PlayableObject(parcel);
        }

        @Override
        public PlayableObject[] newArray(int i) {
            return new PlayableObject[i];
        }
    };
}
