/*
 * Lists the user's playback history and plays a chosen entry. onViewCreated builds the adapter,
 * which reports clicks back to this fragment, and the NetworkRequest; onStart depends on the
 * latter and asks for page 1 with up to 10000 records. onResponse turns each list item into a
 * WatchHistoryBean, with its epoch-seconds time formatted as a Chinese date string.
 * onRequestCompleted then hands the list to the adapter, or shows a toast when the list is empty
 * or missing. A click opens the video player only when SPHelper reports a VIP user.
 */
package com.velrevex.iexuetang.hd.xxwkt.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvoro.playerlibrary.ijk.Video.PlayableObject;
import com.open.androidtvwidget.leanback.recycle.RecyclerViewTV;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.activities.video.IjkDisplayVideoActivity;
import com.velrevex.iexuetang.hd.xxwkt.adapters.WatchHistoryAdapter;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseFragment;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * 用户中心Fragment-播放记录
 */
public final class WatchHistoryFragment extends BaseFragment implements WatchHistoryAdapter.OnWatchHistoryClickCallback, NetworkRequest.RequestDataHandler {

    //适配器
    private WatchHistoryAdapter historyAdapter;

    //获取服务器数据类
    private NetworkRequest networkRequest;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // When there is no container, null is returned and onViewCreated has no view to set up.
        return container == null ? null : inflater.inflate( R.layout.fragment_user_center_watch, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view!=null){

            //适配器初始化
            historyAdapter = new WatchHistoryAdapter(this);

            //数据获取类初始化
            networkRequest = new NetworkRequest(this);

            //设置Recycle
            final RecyclerViewTV recyclerViewTV = view.findViewById(R.id.recycleView);
            recyclerViewTV.setAdapter(historyAdapter);
            // The selected row is kept centred as the D-pad moves through the list.
            recyclerViewTV.setSelectedItemAtCentered(true);
            recyclerViewTV.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
            recyclerViewTV.setHasFixedSize(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        final Map<String, String> args = new TreeMap<>();
        args.put("uid", SPHelper.getInstance().getUserID());
        // Terminal and channel are fixed values. Together with limits 10000 on page 1, the whole
        // history up to 10000 entries comes back in one response.
        args.put("terminal_id", "4");//设备标识
        args.put("channel_id", "3");
        args.put("product_id", getProductID());
        args.put("page", "1");
        args.put("limits", "10000");//最多拿到10000条历史数据

        showWaitingDialog("正在获取播放历史", false, null);

        networkRequest.newAsyncRequest("http://www.edu-service.example/api/user/get_resources_record_list", args);
    }

    @Override
    public void onWatchHistoryClick(@NonNull WatchHistoryBean watchHistoryBean, int position) {
        // VIP status is read from the value stored in SPHelper, not from this fragment's response.
        if (!SPHelper.getInstance().isVIP()){
            showToast("只有VIP用户才可以观看历史视频哦");
        }else{
            // Only the bean's VID and title go into the playable object; the remaining arguments
            // are constants.
            final PlayableObject playableObject = new PlayableObject(watchHistoryBean.getVID(), watchHistoryBean.getTitle(), null, true, false, true);

            final Intent intent = new Intent(getActivity(), IjkDisplayVideoActivity.class);
            // The player receives its settings as extras under these string keys, so the key
            // spellings must stay as they are.
            intent.putExtra("EXTRA_NO_HISTORY", true);
            intent.putExtra("EXTRA_SCREEN_MODE", 2);
            intent.putExtra("EXTRA_PLAY_OBJECT", playableObject);
            intent.putExtra("EXTRA_NO_AD",true);
            startActivity(intent);
        }

    }

    @Override
    public Object onResponse(@NonNull String url, @NonNull String response) throws Exception {

        final ArrayList<WatchHistoryBean> result = new ArrayList<>();
        final JsonObject jsonObject = new JsonParser().parse(response).getAsJsonObject();

        // A code of 10003 skips parsing and returns an empty list, which onRequestCompleted
        // reports as "no playback records".
        if (jsonObject.get("code").getAsInt() != 10003){
            // One formatter is built per response and formats in the device's default time zone.
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss",Locale.CHINESE);

            final JsonArray jsonArray = jsonObject.get("data").getAsJsonObject().get("list").getAsJsonArray();
            String VID,title,teacherName,coverURL,time_cha;
            long time;
            JsonObject dataObject;
            for (JsonElement jsonElement : jsonArray ){
                dataObject = jsonElement.getAsJsonObject();
                VID = dataObject.get("resource_id").getAsString();
                title = dataObject.get("resources_name").getAsString();
                teacherName = dataObject.get("teacher_name").getAsString();
                // The server sends seconds and Date needs milliseconds: for example 1500000000
                // becomes 1500000000000.
                time = dataObject.get("time").getAsLong() * 1000;
                time_cha = dataObject.get("time_cha").getAsString();
                coverURL = dataObject.get("resources_bigimg").getAsString();

                // time_cha is passed third and the formatted date fourth, matching the
                // constructor's parameter order rather than the field declaration order.
                result.add(new WatchHistoryBean(VID, title,time_cha, simpleDateFormat.format(new Date(time)), teacherName, coverURL));
            }
        }

        return result;
    }

    @Override
    public void onRequestCompleted(@NonNull String url, @Nullable Object object) {

        dismissWaitingDialog();

        if (object == null){
            showToast("无法获取播放历史");
        }else{
            final ArrayList<WatchHistoryBean> watchHistoryBeans = (ArrayList<WatchHistoryBean>) object;
            // An empty list leaves the adapter unchanged, so any earlier rows stay on screen.
            if (watchHistoryBeans.size() <= 0){
                showToast("您目前还没有播放记录哦");
            }else{
                historyAdapter.updateSource(watchHistoryBeans,true);
            }
        }
    }

    @Override
    public void onNetworkTimeout(@NonNull String url) {

        dismissWaitingDialog();

        showToast("请求超时");
    }

    @Override
    public void onDataError(@NonNull String url, @NonNull Exception exception) {

        dismissWaitingDialog();

        showToast("数据解析异常 " + exception);
    }

    /**
     * Holds one history row as display-ready strings and implements Parcelable so it can be packed
     * into a Parcel.
     */
    public final static class WatchHistoryBean implements Parcelable {
        private String VID,title,time,teacher,coverURL,time_cha;

        /**
         * The parameter order is VID, title, time_cha, time, teacher, coverURL, which differs from
         * the field order. Callers must pass the formatted date fourth.
         */
        WatchHistoryBean(String VID,String title,String time_cha,String time,String teacher,String coverURL){
            this.VID = VID;
            this.title = title;
            this.time = time;
            this.time_cha = time_cha;
            this.teacher = teacher;
            this.coverURL = coverURL;
        }

        /**
         * The fields must be read in the same order writeToParcel writes them: VID, title, time,
         * time_cha, teacher, coverURL. Changing either order alone shifts values into the wrong
         * fields.
         */
        WatchHistoryBean(Parcel in){
            VID = in.readString();
            title = in.readString();
            time = in.readString();
            time_cha = in.readString();
            teacher = in.readString();
            coverURL = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(VID);
            dest.writeString(title);
            dest.writeString(time);
            dest.writeString(time_cha);
            dest.writeString(teacher);
            dest.writeString(coverURL);
        }

        @Override
        public int describeContents() {
            // Zero means the bean holds no file descriptors.
            return 0;
        }

        public String getVID() {
            return VID;
        }

        public String getTitle() {
            return title;
        }

        public String getTime() {
            return time;
        }

        public String getTeacher() {
            return teacher;
        }

        public String getCoverURL() {
            return coverURL;
        }

        public String getTime_cha() {
            return time_cha;
        }


        /**
         * This is the only setter; every other field is fixed after construction.
         */
        public void setTime_cha(String time_cha) {
            this.time_cha = time_cha;
        }

        /**
         * Android looks up this static CREATOR to rebuild beans, and arrays of them, from a Parcel
         * through the Parcel constructor.
         */
        public static final Creator<WatchHistoryBean> CREATOR = new Creator<WatchHistoryBean>() {
            @Override
            public WatchHistoryBean createFromParcel(Parcel in) {
                return new WatchHistoryBean(in);
            }

            @Override
            public WatchHistoryBean[] newArray(int size) {
                return new WatchHistoryBean[size];
            }
        };
    }
}
