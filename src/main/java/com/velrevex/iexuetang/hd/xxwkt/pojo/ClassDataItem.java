/*
 * Holds a named course data entry with a string-to-string map of ids that putArg fills and getID
 * reads back by key. It travels through a Parcel by writing the name first and then the map.
 */
package com.velrevex.iexuetang.hd.xxwkt.pojo;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * 课程数据包 的 单项数据封装对象
 */

public final class ClassDataItem implements Parcelable{

    public static final Creator<ClassDataItem> CREATOR = new Creator<ClassDataItem>() {
        @Override
        public ClassDataItem createFromParcel(Parcel in) {
            return new ClassDataItem(in);
        }

        @Override
        public ClassDataItem[] newArray(int size) {
            return new ClassDataItem[size];
        }
    };

    private String name;
    private HashMap<String,String> ids;
    
    public ClassDataItem(String name) {
        this.name = name;
        this.ids = new HashMap<>();
    }

    protected ClassDataItem(Parcel in) {
        name = in.readString();
        // The map is read back with HashMap's class loader, reversing writeMap in writeToParcel.
        ids = in.readHashMap(HashMap.class.getClassLoader());
    }

    public void putArg(String key,String value){
        ids.put(key,value);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeMap(ids);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live map, so a caller's changes to it also change this item.
     */
    public Map<String, String> getIds() {
        return ids;
    }

    @Nullable
    public String getID(@NonNull String key){
        // Gives null when the map is missing, when the key is absent, or when the key maps to
        // null.
        return ids != null && ids.containsKey(key) ? ids.get(key) : null;
    }
}
